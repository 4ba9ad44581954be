/*
 * Shows a small window with the program name in large bold type, a text and a done button, with
 * every other string taken from the lantaro/TMBundle resource bundle. The constructor builds and
 * packs the components, then centres the dialog over its parent. The done button and the window's
 * close box both dispose it.
 */
package lantaro;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;

public class TMAboutDialog extends JDialog {

    /** Creates new form TMAboutDialog */
    public TMAboutDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Runs after initComponents because pack() there gives the dialog its size, and centring
        // needs that size to place the whole window over the parent.
        setLocationRelativeTo(parent);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        nameLabel = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        doneButton = new javax.swing.JButton();

        // Closing through the title bar disposes the window, the same as the done button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // A missing bundle or key throws MissingResourceException here, so the constructor fails.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle"); // NOI18N
        setTitle(bundle.getString("ABOUT")); // NOI18N

        // The name is fixed text, not a bundle lookup, so it reads the same in every locale.
        nameLabel.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 24));
        nameLabel.setText("LantaRo");

        jLabel1.setText(bundle.getString("ABOUT_TEXT")); // NOI18N

        doneButton.setText(bundle.getString("DONE")); // NOI18N
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        // One column with 24-pixel margins on both sides; the done button is aligned to the right
        // edge of that column.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(24, 24, 24)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(nameLabel)
                    .add(jLabel1)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, doneButton))
                .add(24, 24, 24))
        );
        // Top to bottom: an 18-pixel margin, the name, a small related gap, the text, 18 pixels,
        // the button and the container's default bottom gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(18, 18, 18)
                .add(nameLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jLabel1)
                .add(18, 18, 18)
                .add(doneButton)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

private void doneButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_doneButtonActionPerformed
    // Releases the window; a later showing needs a new dialog.
    dispose();
}//GEN-LAST:event_doneButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton doneButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel nameLabel;
    // End of variables declaration//GEN-END:variables

}
