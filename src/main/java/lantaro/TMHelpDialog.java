/*
 * Displays a read-only, word-wrapped help text from the resource bundle in a scrolling area above
 * a done button. The constructor builds the form and centres it on the parent, and both the button
 * and the close box dispose it.
 */
package lantaro;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class TMHelpDialog extends JDialog {

    /** Creates new form TMHelpDialog */
    public TMHelpDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        setLocationRelativeTo(parent);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        helpTextArea = new javax.swing.JTextArea();
        doneButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle"); // NOI18N
        setTitle(bundle.getString("HELP")); // NOI18N

        // Prevents the user from editing the help text; it can still be selected and copied.
        helpTextArea.setEditable(false);
        // Fifty columns by twenty rows set the area's preferred size, which pack() turns into the
        // starting size of the viewport; longer text scrolls vertically.
        helpTextArea.setColumns(50);
        // With line wrap on, the area follows the viewport's width, so lines break instead of
        // needing horizontal scrolling.
        helpTextArea.setLineWrap(true);
        helpTextArea.setRows(20);
        // Breaks lines between words rather than in the middle of one.
        helpTextArea.setWrapStyleWord(true);
        helpTextArea.setText(bundle.getString("HELP_TEXT")); // NOI18N
        // Puts the caret at the start so the scroll pane opens at the top of the text rather than
        // wherever setText left the caret.
        helpTextArea.setCaretPosition(0);
        jScrollPane1.setViewportView(helpTextArea);

        doneButton.setText(bundle.getString("DONE")); // NOI18N
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane fills the full width; a stretchable gap pushes the done button to the
        // right, 23 pixels from the edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane1)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(doneButton)
                .add(23, 23, 23))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jScrollPane1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(doneButton)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

private void doneButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_doneButtonActionPerformed
    // Disposes the dialog, matching what the close box does.
    dispose();
}//GEN-LAST:event_doneButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton doneButton;
    private javax.swing.JTextArea helpTextArea;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

}
