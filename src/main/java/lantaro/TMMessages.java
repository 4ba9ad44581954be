/*
 * Keeps a read-only table of received messages, with columns for time, nickname and message, that
 * grows each time updateTable pulls new rows from the controller. Unlike the other dialogs it
 * hides rather than disposing. The same instance and its rows can therefore be shown again and
 * extended later.
 */
package lantaro;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.table.DefaultTableModel;

public class TMMessages extends JDialog {

    /**
     * Source of new message rows; the cast in the constructor throws ClassCastException for any
     * other kind of parent.
     */
    private TMController controller;

    /** Creates new form TMMessages */
    public TMMessages(Frame parent, boolean modal) {
        super(parent, modal);

        // The parent must be a TMController, as for TMVotingSummary.
        controller = (TMController)parent;

        initComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * Adds the messages that came since the last call; the rows shown before stay.
     */
    public void updateTable() {
        // Appends in the order getNewMessages returns the rows, with each list filling the columns
        // left to right as time, nickname and message. Call it on the event thread, since it
        // changes a Swing model.
        DefaultTableModel model = (DefaultTableModel) messageTable.getModel();
        for (List<String> row : controller.getNewMessages()) {
            // addRow pads a shorter row with nulls and cuts a longer one down to the three
            // columns.
            model.addRow(row.toArray());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        messageTable = new javax.swing.JTable();
        doneButton = new javax.swing.JButton();

        // Closing only hides the dialog, so the rows shown stay for the next opening.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle"); // NOI18N
        setTitle(bundle.getString("MESSAGES")); // NOI18N

        // The model starts with no rows and bundle headers; overriding isCellEditable to return
        // false makes every cell read-only, unlike a plain DefaultTableModel.
        messageTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
            },
            new String [] {
                bundle.getString("TIME"), bundle.getString("NICKNAME"), bundle.getString("MESSAGE")
            }
        ) {
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }
        });
        // Starting widths of 70, 100 and 400 give the message column most of the room; the table
        // shares any extra width when it is resized.
        messageTable.getColumnModel().getColumn(0).setPreferredWidth(70);
        messageTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        messageTable.getColumnModel().getColumn(2).setPreferredWidth(400);
        jScrollPane1.setViewportView(messageTable);

        doneButton.setText(bundle.getString("DONE")); // NOI18N
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane prefers 570 by 300 pixels and stretches with the dialog, while the done
        // button stays at the bottom right with a 23-pixel margin.
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 570, Short.MAX_VALUE)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(doneButton)
                .add(23, 23, 23))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(doneButton)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

private void doneButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_doneButtonActionPerformed
    // Hides rather than disposes, matching HIDE_ON_CLOSE so the button and the close box behave
    // alike.
    setVisible(false);
}//GEN-LAST:event_doneButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton doneButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable messageTable;
    // End of variables declaration//GEN-END:variables

}
