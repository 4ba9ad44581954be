/*
 * Lets the user edit the four-byte broadcast address as dotted-decimal text and hands a valid
 * entry to the owning controller. The caller fills the field with setBroadcastAddressToTextField.
 * OK trims the text, matches it against a four-part pattern and range-checks each part. Only when
 * every check passes does it call changeBroadcastAddress and dispose. Cancel and the close box
 * dispose without touching the controller.
 */
package lantaro;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

public class TMBcasAddrSettingDialog extends JDialog {

    /**
     * Receives the parsed address; a parent that is not a TMController makes the constructor throw
     * ClassCastException.
     */
    private TMController controller;

    /** Creates new form TMBcasAddrSettingDialog */
    public TMBcasAddrSettingDialog(Frame parent, boolean modal) {
        super(parent, modal);

        // The parent must be a TMController, as for TMVotingSummary.
        controller = (TMController)parent;

        initComponents();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the address in dotted decimal, each byte read unsigned.
     */
    public void setBroadcastAddressToTextField(byte[] bcas) {
        // The mask turns Java's signed bytes into 0 to 255, so byte -1 shows as 255 and
        // {-1,-1,-1,-1} appears as 255.255.255.255. Needs at least four elements, or
        // ArrayIndexOutOfBoundsException is thrown.
        addressTextField.setText((bcas[0] & 0xff) + "." + (bcas[1] & 0xff) + "."
                + (bcas[2] & 0xff) + "." + (bcas[3] & 0xff));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        addressTextField = new javax.swing.JTextField();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle"); // NOI18N
        setTitle(bundle.getString("BROADCAST")); // NOI18N

        jLabel1.setText(bundle.getString("BROADCAST ADDRESS")); // NOI18N

        // Fifteen columns fit the longest possible entry, 255.255.255.255.
        addressTextField.setColumns(15);

        okButton.setText(bundle.getString("OK")); // NOI18N
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        cancelButton.setText(bundle.getString("CANCEL")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(addressTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))
                    .add(layout.createSequentialGroup()
                        .add(okButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(cancelButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(addressTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(okButton)
                    .add(cancelButton))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

private void okButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed
    // four numbers 0-255; anything else keeps the dialog open and the address unchanged
    Matcher mat = Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")
            .matcher(addressTextField.getText().trim());
    // The anchors and \d{1,3} reject missing or extra parts, letters and groups of four digits, so
    // "1.2.3" returns here. Trimming first lets surrounding spaces through.
    if (!mat.find()) {
        return;
    }
    byte[] bcas = new byte[4];
    for (int i = 0; i < 4; i++) {
        // Groups are numbered from 1, hence i + 1. At most three digits always parse as an int, so
        // no NumberFormatException can occur.
        int n = Integer.parseInt(mat.group(i + 1));
        if (n > 255) {
            return;
        }
        // Values 128 to 255 wrap to negative bytes: 255 becomes -1 and 128 becomes -128, the
        // reverse of the mask in setBroadcastAddressToTextField.
        bcas[i] = (byte) n;
    }
    // Reached only when all four parts pass, so the controller never sees a partly filled array.
    controller.changeBroadcastAddress(bcas);
    dispose();
}//GEN-LAST:event_okButtonActionPerformed

private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    // Leaves the controller's address as it was.
    dispose();
}//GEN-LAST:event_cancelButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField addressTextField;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JButton okButton;
    // End of variables declaration//GEN-END:variables

}
