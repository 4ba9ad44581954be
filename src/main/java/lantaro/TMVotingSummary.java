/*
 * Shows a live bar chart of the vote counts kept by the parent controller. A background thread
 * started in the constructor repeats every two seconds. Each time it has the controller recount,
 * copies ten counts into a fresh array, sizes the canvas to the graph panel and asks it to
 * repaint. The canvas's paint reads that array once and draws the total, the count for each choice
 * and bars proportional to the total. Closing the window or pressing the done button only hides
 * the dialog and does not stop the thread.
 */
package lantaro;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class TMVotingSummary extends JDialog {

    /**
     * The parent frame itself. Its choices object serves as the lock for recounting, and its
     * nchoices array is the source of the counts.
     */
    private TMController controller;
    private PlottingCanvas canvas;
    /**
     * Replaced as a whole by updateNumbers and never written element by element afterwards. Being
     * volatile, the paint thread always sees the newest array the update thread published.
     */
    private volatile int[] nchoices;
    private UpdateThread thread;
    /**
     * Written both by the update thread and by paint, always from the graph panel's current size.
     */
    private int width, height;

    /** Creates new form TMVotingSummary */
    public TMVotingSummary(Frame parent, boolean modal) {
        super(parent, modal);

        // Throws ClassCastException unless the parent frame is a TMController.
        controller = (TMController)parent;
        
        initComponents();
        canvas = new PlottingCanvas();
        graphPanel.add(canvas);

        // Gives paint valid counts, all zero, if it runs before the thread's first update.
        nchoices = new int[10];
        for (int i = 0; i < 10; i++){
            nchoices[i] = 0;
        }

          setLocationRelativeTo(parent);

        setResizable(true);

        // Closing is routed through the done handler so the window is hidden, not disposed.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doneButtonActionPerformed(null);
            }
        });
        
        // Started last because its first pass already uses the canvas, the counts array and the
        // graph panel.
        thread = new UpdateThread();
        thread.start();
    }

   /**
    * Runs on the update thread every two seconds.
    */
   public void updateNumbers() {
    
        // Asks the controller to recount before copying. controller.nchoices must have at least
        // ten entries. The copy is made whole before it replaces the one that paint reads.
        int[] counts = new int[10];
        synchronized (controller.choices) {
          controller.countVotes();
          for(int i = 0;i < 10;i++){
            counts[i] = controller.nchoices[i];
          }
        }
        // Publishing the finished copy in one reference write means paint never sees a half-filled
        // array.
        nchoices = counts;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {


        graphPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        doneButton = new javax.swing.JButton();
        enlargeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Voting results");
        setMinimumSize(new java.awt.Dimension(400, 400));

        graphPanel.setToolTipText("投票数の割合が棒グラフで表示されます");
        graphPanel.setOpaque(false);
        graphPanel.setPreferredSize(new java.awt.Dimension(432, 350));

        org.jdesktop.layout.GroupLayout graphPanelLayout = new org.jdesktop.layout.GroupLayout(graphPanel);
        graphPanel.setLayout(graphPanelLayout);
        graphPanelLayout.setHorizontalGroup(
            graphPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 0, Short.MAX_VALUE)
        );
        graphPanelLayout.setVerticalGroup(
            graphPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 413, Short.MAX_VALUE)
        );

        // Button labels come from the lantaro/TMBundle resource bundle under the keys DONE and
        // ENLARGE. A missing key throws MissingResourceException.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle"); // NOI18N
        doneButton.setText(bundle.getString("DONE")); // NOI18N
        doneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doneButtonActionPerformed(evt);
            }
        });

        enlargeButton.setText(bundle.getString("ENLARGE")); // NOI18N
        enlargeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enlargeButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(376, Short.MAX_VALUE)
                .add(enlargeButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 127, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(doneButton)
                .add(23, 23, 23))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(21, Short.MAX_VALUE)
                .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(doneButton)
                    .add(enlargeButton))
                .addContainerGap())
        );

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(graphPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 621, Short.MAX_VALUE)
            .add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(graphPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 413, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

/**
 * The event is unused, so the window listener can pass null. Only visibility changes, and the
 * update thread keeps polling.
 */
private void doneButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_doneButtonActionPerformed
    setVisible(false);
}//GEN-LAST:event_doneButtonActionPerformed

private void enlargeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_enlargeButtonActionPerformed
    // Uses the screen's usable area, which excludes taskbars. The layout stretches the graph
    // panel, and the next repaint resizes the canvas to match.
    Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    setBounds(bounds);
}//GEN-LAST:event_enlargeButtonActionPerformed

    // 投票集計スレッドのクラス
    class UpdateThread extends Thread {

        public UpdateThread() {
            super();
        }

        /**
         * In each pass the recount happens before the panel size is read, so every repaint shows
         * fresh numbers at the current size. An interrupt during the two-second sleep ends the
         * loop quietly.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    updateNumbers();
                    width = graphPanel.getWidth();
                    height = graphPanel.getHeight();
                    canvas.setBounds(0, 0, width, height);
                    canvas.repaint();
                    sleep(2000);
                }
            } catch (InterruptedException ex) {
            }
        }
    }

    
    // 投票結果の表示に使用するキャンバスのクラス
    class PlottingCanvas extends Canvas {

        /**
         * Rebuilt only when the height changes, so a repaint at the same size reuses them.
         */
        private Font bfont, sfont;  //大小のフォント
        /**
         * Starts at 0 so that the first paint with a nonzero height creates both fonts.
         */
        private int prevHeight = 0;
        private Color brown = new Color(156,93,82);

        /**
         * Measures the text in the given font and starts it that many pixels left of x. For
         * example, text 30 px wide with x = 200 is drawn from 170.
         */
        private void drawStringRight(String text, int x, int y, Graphics g, Font font) {
            // 文字列を，座標x,yを右端として描画する．

            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int w = fm.stringWidth(text);
            g.drawString(text, x - w, y);
        }

        public void paint(Graphics g) {
            // Reads the shared reference once so that totals and bars come from the same snapshot,
            // even if the thread swaps arrays mid-paint.
            int[] nchoices = TMVotingSummary.this.nchoices; // one consistent set of counts

            width = graphPanel.getWidth();
            height = graphPanel.getHeight();

            setBounds(0,0,width,height);
            
            setBackground(Color.white);

            // 高さが変わったらbfont,sfontを高さに合わせて作り直す
            if (height != prevHeight) {
				// With a height of 330 the bold font is 22 pt and the plain one is 16 pt, since
				// 16.5 is truncated.
				bfont = new Font("SansSerif", Font.BOLD, (int) (height / 15.0));
				sfont = new Font("SansSerif", Font.PLAIN, (int) (height / 20.0));
				prevHeight = height;
			}

            g.setColor(Color.BLACK);

            //縦軸
            g.setFont(bfont);
            // Rows are height/11 tall and bars height/15 tall. With a height of 330 that gives
            // rows of 30, bars of 22 and yofs = 4. Each label's baseline sits yofs above its row's
            // bottom.
            double yofs = (height / 11.0 - height / 15.0) * 0.5; //行の高さと棒の高さの差の半分
            // Row 1 holds the total, rows 2 to 10 hold choices 1 to 9, and row 11 holds choice 0.
            g.drawString("TOTAL", (int) (width * 0.05), (int) (height * 1.0 / 11.0 - yofs));
            g.drawString("1/YES", (int) (width * 0.05), (int) (height * 2.0 / 11.0 - yofs));
            g.drawString("2/NO", (int) (width * 0.05), (int) (height * 3.0 / 11.0 - yofs));
            g.drawString("3", (int) (width * 0.05), (int) (height * 4.0 / 11.0 - yofs));
            g.drawString("4", (int) (width * 0.05), (int) (height * 5.0 / 11.0 - yofs));
            g.drawString("5", (int) (width * 0.05), (int) (height * 6.0 / 11.0 - yofs));
            g.drawString("6", (int) (width * 0.05), (int) (height * 7.0 / 11.0 - yofs));
            g.drawString("7", (int) (width * 0.05), (int) (height * 8.0 / 11.0 - yofs));
            g.drawString("8", (int) (width * 0.05), (int) (height * 9.0 / 11.0 - yofs));
            g.drawString("9", (int) (width * 0.05), (int) (height * 10.0 / 11.0 - yofs));
            g.drawString("0 / ?", (int) (width * 0.05), (int) (height * 11.0 / 11.0 - yofs));
            //横軸
            g.setFont(sfont);
            // These labels mark the start, middle and end of the plot area, which spans 35% to 95%
            // of the width.
            g.drawString("0%", (int) (width * 0.34), (int) (height * 1.0 / 11.0 - yofs));
            g.drawString("50%", (int) (width * 0.62), (int) (height * 1.0 / 11.0 - yofs));
            g.drawString("100%", (int) (width * 0.9), (int) (height * 1.0 / 11.0 - yofs));

            // A float, so the division in the bar length below is not integer division.
            float tot = 0;
            for(int k = 0;k < 10;k++){
              tot += nchoices[k];
            }
            g.setColor(Color.RED);
            // Counts are right-aligned at 33% of the width, just left of the plot area.
            drawStringRight(Integer.toString((int) tot), (int) (width * 0.33), (int) (height * 1.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[1]), (int) (width * 0.33), (int) (height * 2.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[2]), (int) (width * 0.33), (int) (height * 3.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[3]), (int) (width * 0.33), (int) (height * 4.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[4]), (int) (width * 0.33), (int) (height * 5.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[5]), (int) (width * 0.33), (int) (height * 6.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[6]), (int) (width * 0.33), (int) (height * 7.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[7]), (int) (width * 0.33), (int) (height * 8.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[8]), (int) (width * 0.33), (int) (height * 9.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[9]), (int) (width * 0.33), (int) (height * 10.0 / 11.0 - yofs), g, bfont);
            drawStringRight(Integer.toString(nchoices[0]), (int) (width * 0.33), (int) (height * 11.0 / 11.0 - yofs), g, bfont);
            g.setColor(Color.LIGHT_GRAY);
            // Fills the ten rows below the header row across the plot width.
            g.fillRect((int) (width * 0.35), (int) (height / 11.0), (int) (width * 0.6), (int) (height * 10 / 11.0));
            g.setColor(Color.DARK_GRAY);
            // Draws a grid line every 6% of the width, 11 lines from 0.35 to 0.95. The +1 keeps
            // the last line despite rounding in the repeated additions.
            for (double x = width * 0.35; x < width * 0.95 + 1; x += width * 0.6 / 10.0) {
                g.drawLine((int) x, (int) (height / 11.0), (int) x, height);
            }

            //棒グラフ
            Color []colors = {brown,Color.RED,Color.ORANGE,Color.YELLOW,Color.GREEN,Color.BLUE,Color.MAGENTA,Color.GRAY,Color.LIGHT_GRAY,Color.BLACK};
            int cnt = 0;
            // y is the top of row cnt+2. With a height of 330, the first bar spans 34 to 56, which
            // ends on the "1/YES" baseline at 60 − 4. The cnt limit caps the loop at ten bars even
            // if floating-point steps would allow an eleventh.
            for (double y = height / 11.0; y < height && cnt < 10; y += height / 11.0, cnt++) {
                double barlen = 0;
		int choice;
                // With no votes, barlen stays 0 and the division by a zero total is skipped.
                if (tot > 0) {
                    // Maps rows to choices in label order, so bars 0 to 8 show choices 1 to 9 and
                    // bar 9 shows choice 0.
                    if(cnt <= 8){
                      choice = cnt+1;
                    }else
                      choice = 0;
                    // Scales the bar to the choice's share of the plot width. For example, 3 of 12
                    // votes at a width of 500 gives 3/12 × 500 × 0.6 = 75 px.
                    barlen = nchoices[choice] / tot * width * 0.6;
                }
                g.setColor(colors[cnt]);
                g.fill3DRect((int) (width * 0.35), (int) (y+yofs), (int) (barlen), (int) (height / 15.0), true);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton doneButton;
    private javax.swing.JButton enlargeButton;
    /**
     * Hosts the canvas. Its size, read on every update and every paint, sets the canvas bounds.
     */
    private javax.swing.JPanel graphPanel;
    private javax.swing.JPanel jPanel1;
    // End of variables declaration//GEN-END:variables

}
