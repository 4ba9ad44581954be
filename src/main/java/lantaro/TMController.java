/*
 * Runs the instructor side of a classroom feedback tool as a Swing window. Pressing the start
 * toggle launches a background thread that broadcasts the instructor's comment text and an RSA
 * public key over UDP about every five seconds. The same press starts a TMReceiver listening for
 * submissions on a port chosen by the channel setting. Votes arriving through votedTo are kept per
 * user ID in a map guarded by its own lock and tallied into ten counters on demand, while
 * comments, vote counts and receiver messages are offered as JSON strings for the optional HTTP
 * server. Passcode, channel, broadcast address and window position are restored from
 * java.util.prefs at startup and saved on exit, and the toggle handler and broadcaster coordinate
 * shutdown through a volatile flag.
 */
package lantaro;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import sun.security.util.HexDumpEncoder;

public class TMController extends javax.swing.JFrame {
    /**
     * openCommentFile cuts each line read from a file to this many characters; the broadcast
     * thread applies its own separate cap of 255 UTF-8 bytes.
     */
    private static final int MAXCHARS = 140; //maximum number of letters for
    // broadcasting comment
    private static final int PORT_BROADCAST = 3100; //port for broadcasting
    /**
     * Both bases are 3100 and the channel number is added to each, so channels A, B and C use
     * ports 3100, 3101 and 3102 for broadcasting and submissions alike.
     */
    private static final int PORT_SUBMISSION = 3100; //port for feedback
    // submission
    private static final int RSA_KEY_LENGTH = 512; //RSA key length
    // in bits
    
    private int serverChannel; //determines actual port for submision
    /**
     * Every datagram is padded to exactly this size: a length byte and the comment, then the
     * optional key fields, then zeros.
     */
    private static final int BROADCAST_MESSAGE_LENGTH = 1024; // in bytes
    /**
     * This is the pause between sends, and also about the longest a stop request can wait, because
     * the loop checks the stop flag only after each sleep.
     */
    private static final int BORADCAST_INTERVAL_MS = 5 * 1000; //broadcast iterval
    /**
     * This tracks the toggle's running state. It is flipped on each toggle press and cleared by
     * receiverTerminated.
     */
    private boolean receiverIsRunning;
    private TMReceiver receiver; //receiver instance
    /**
     * Holds the current broadcast thread, or null. The thread sets this back to null when its run
     * ends, so startBroadcast can tell whether a new thread is needed.
     */
    private BroadcastThread broadcaster;
    /**
     * stopBroadcast sets this and the broadcast thread clears it once it has seen it. It is
     * volatile because one thread writes it and another reads it. While it is true, the start
     * toggle refuses to start.
     */
    private volatile boolean broadcasterIsTerminating = false;
    /**
     * This is null whenever web access is unchecked; the checkbox handler creates and discards it.
     */
    private TMHttpServer httpserver = null; // HTTP server instance
    //store (userID, choice) from the students
    public HashMap<String, Integer> choices;
    /**
     * Index c holds the number of users whose latest vote was c (0 to 9). It is only current right
     * after countVotes, which rebuilds it from choices.
     */
    public int[] nchoices; // counter for voting results
    private TMMessages messageDialog; // dialog for displaying comments from
    // the students
    private TMVotingSummary votingSummaryDialog; //dialog for displaying
    // voting summary
    
    private KeyPair rsaKeyPair;
    /**
     * generateKeyPair sets both key fields. Both are null if RSA is unavailable, in which case
     * each broadcast carries only the comment.
     */
    public RSAPrivateKey privateKey;
    public RSAPublicKey publicKey;
    
    public byte[] broadcastAddress;
    /**
     * This is the per-package user preferences node read by restorePreferences and written by
     * savePreferences.
     */
    private Preferences prefs;
    /**
     * List for holding comments
     */
    List<String> commentList;
    
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JMenuItem broadcastMenuItem;
    private javax.swing.JRadioButton channelARadioButton;
    private javax.swing.JRadioButton channelBRadioButton;
    private javax.swing.ButtonGroup channelButtonGroup;
    private javax.swing.JRadioButton channelCRadioButton;
    private javax.swing.JTextArea commentsTextArea;
    private javax.swing.JMenuItem copyLogMenuItem;
    private javax.swing.JMenu copyMenu;
    private javax.swing.JMenuItem copyMenuItem;
    private javax.swing.JMenuItem cutMenuItem;
    private javax.swing.JButton displayMessagesButton;
    private javax.swing.JButton displayVotingResutsButton;
    private javax.swing.JCheckBox enableHttpCheckBox;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem helpMenuItem;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSpinner lineNumberSpinner;
    private javax.swing.JTextPane logTextPane;
    private javax.swing.JTextField passcodeTextField;
    private javax.swing.JMenuItem pasteMenuItem;
    private javax.swing.JButton readFileButton;
    private javax.swing.JButton resetVoteButton;
    private javax.swing.JMenuItem saveLogMenuItem;
    private javax.swing.JMenu settingsMenu;
    private javax.swing.JToggleButton startToggleButton;
    
    /**
     * Creates new form TMController
     */
    public TMController() {
        // construct GUI
        initComponents();
        // isFaculty returns true in this class, so startup continues. Otherwise the app would warn
        // and exit before any socket, key or preference is touched.
        if (!isFaculty()) {
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("lantaro/TMBundle")
                            .getString("STUDENTS ARE NOT ELIGIBLE TO USE THIS SOFTWARE"), "WARNING",
                    JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
        
        // choices must exist before resetChoices runs, because that method synchronizes on this
        // map.
        choices = new HashMap<String, Integer>(100); // initial capacity 100
        resetChoices();
        
        // There are ten counters to match the vote range 0 to 9 accepted by votedTo and
        // countVotes.
        nchoices = new int[10]; //count for 10 options
        
        // This is the default all-ones broadcast address. The restorePreferences call just below
        // returns a saved array instead if one exists.
        broadcastAddress = new byte[4];
        broadcastAddress[0] = -1; //broadcast
        broadcastAddress[1] = -1;
        broadcastAddress[2] = -1;
        broadcastAddress[3] = -1;
        
        serverChannel = 0; // default value, will be overwritten by preferences
        
        // restorePreferences needs both this node and the GUI components, so it runs after this
        // line and after initComponents. It also runs before the receiver is built, because the
        // receiver's port uses the restored channel.
        this.prefs = Preferences.userNodeForPackage(this.getClass());
        
        //restore preferences
        restorePreferences();

        // create receiver
        this.receiver = new TMReceiver(this, PORT_SUBMISSION + serverChannel);
        // The receiver is constructed here but not started; startToggleButtonActionPerformed
        // starts it.
        this.receiverIsRunning = false;
        
        this.broadcaster = null;
        
        this.messageDialog = null;
        this.votingSummaryDialog = null;
        
        // The list stays empty until openCommentFile loads a text file; setCommentsTextArea
        // indexes it from the spinner.
        this.commentList = new ArrayList<String>();
        
        // generate RSA key pair
        this.generateKeyPair();
        
        
        //change icon for this window
        try {
            // The icon is looked up on the classpath relative to this class's package. An
            // IOException only prints a message and leaves the default icon.
            Image img = ImageIO.read(this.getClass().getResource(
                    "images/tmsgr-icon.png"));
            this.setIconImage(img);
        } catch (IOException ex) {
            System.err.println("icon not found");
        }
        
        // do not close this application even when the window is closing
        this.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);
        // initComponents set EXIT_ON_CLOSE, and the line above replaces it. Closing the window
        // therefore goes through the exit handler, which can offer to save the log and can be
        // cancelled.
        this.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                exitMenuItemActionPerformed(null);
            }
        });
        
    }
    
    // <editor-fold defaultstate="collapsed"
    // desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        
        // Every widget is created here and its listener forwards to the matching handler below.
        // Layout uses the swing-layout GroupLayout, and visible labels come from the
        // lantaro/TMBundle resource bundle, so each key used must exist there.
        channelButtonGroup = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        resetVoteButton = new javax.swing.JButton();
        startToggleButton = new javax.swing.JToggleButton();
        passcodeTextField = new javax.swing.JTextField();
        displayMessagesButton = new javax.swing.JButton();
        displayVotingResutsButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        channelARadioButton = new javax.swing.JRadioButton();
        channelBRadioButton = new javax.swing.JRadioButton();
        channelCRadioButton = new javax.swing.JRadioButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        commentsTextArea = new javax.swing.JTextArea();
        readFileButton = new javax.swing.JButton();
        lineNumberSpinner = new javax.swing.JSpinner();
        enableHttpCheckBox = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        logTextPane = new javax.swing.JTextPane();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        saveLogMenuItem = new javax.swing.JMenuItem();
        exitMenuItem = new javax.swing.JMenuItem();
        copyMenu = new javax.swing.JMenu();
        cutMenuItem = new javax.swing.JMenuItem();
        copyMenuItem = new javax.swing.JMenuItem();
        pasteMenuItem = new javax.swing.JMenuItem();
        copyLogMenuItem = new javax.swing.JMenuItem();
        settingsMenu = new javax.swing.JMenu();
        broadcastMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        helpMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();

        // The constructor overrides this with DO_NOTHING_ON_CLOSE after initComponents returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("LantaRo");
        setMinimumSize(new java.awt.Dimension(520, 330));
        
        ResourceBundle bundle = java.util.ResourceBundle.getBundle("lantaro/TMBundle");
        resetVoteButton.setText(bundle.getString("RESET VOTE COUNT"));
        resetVoteButton.setToolTipText("投票数をリセットします");
        resetVoteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                resetVoteButtonActionPerformed(evt);
            }
        });

        startToggleButton.setText(bundle.getString("START"));
        startToggleButton.setToolTipText("<html>"
                + "このボタンを押すと、受講者からのフィードバックの受付が始まります。<br>\n"
                + "もう一度おすと、受付を停止します。\n"
                + "</html>");
        startToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startToggleButtonActionPerformed(evt);
            }
        });

        // "any" matches the default restorePreferences uses when no passcode is saved. The
        // receiver gets the trimmed text on each start and whenever Enter is pressed in this
        // field.
        passcodeTextField.setText("any");
        passcodeTextField.setToolTipText("<html>\n"
                + "このパスコード（英数字列）を設定している学生のみからの投稿を受付ます<br>\n"
                + "誰でも投稿可能にするには any を設定します\n"
                + "</html>");
        passcodeTextField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                passcodeTextFieldActionPerformed(evt);
            }
        });

        displayMessagesButton.setText(bundle.getString("DISPLAY MESSAGES"));
        displayMessagesButton.setToolTipText("受講者からのメッセージ投稿の一覧を別ウィンドウに表示します");
        displayMessagesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayMessagesButtonActionPerformed(evt);
            }
        });

        displayVotingResutsButton.setText(bundle.getString("DISPLAY VOTING RESULTS"));
        displayVotingResutsButton.setToolTipText("投票結果の一覧を別ウィンドウに表示します");
        displayVotingResutsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayVotingResutsButtonActionPerformed(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel2.setToolTipText("<html>\n"
                + "通信に使う「チャネル」設定です<br>\n"
                + "通常はAのままでお使いください\n"
                + "</html>");

        // The three channel buttons share one group, so only one is selected. Selecting A here is
        // only the initial state; restorePreferences may select another.
        channelButtonGroup.add(channelARadioButton);
        channelARadioButton.setSelected(true);
        channelARadioButton.setText("A");
        channelARadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                channelARadioButtonActionPerformed(evt);
            }
        });

        channelButtonGroup.add(channelBRadioButton);
        channelBRadioButton.setText("B");
        channelBRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                channelBRadioButtonActionPerformed(evt);
            }
        });

        channelButtonGroup.add(channelCRadioButton);
        channelCRadioButton.setText("C");
        channelCRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                channelCRadioButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(channelARadioButton)
                        .add(12, 12, 12)
                        .add(channelBRadioButton)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(channelCRadioButton)
                        .add(0, 8, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                        .add(channelARadioButton)
                        .add(jPanel2Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(channelCRadioButton)
                        .add(channelBRadioButton)))
                        .addContainerGap(8, Short.MAX_VALUE))
        );

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel2.setText(bundle.getString("CHANNEL"));

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        jLabel1.setText(bundle.getString("PASSCODE"));
        jLabel1.setToolTipText("<html>\n"
                + "このパスコード（英数字列）を設定している学生のみからの投稿を受付ます<br>\n"
                + "誰でも投稿可能にするには any を設定します\n"
                + "</html>");

        commentsTextArea.setColumns(20);
        commentsTextArea.setLineWrap(true);
        commentsTextArea.setRows(5);
        commentsTextArea.setToolTipText("<html>"
                + "この欄に記入した指示や質問は、学生側のウィンドウに表示されます。<br>\n"
                + "文字数は140まで。\n</html>\n");
        commentsTextArea.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));

        readFileButton.setText("...");
        readFileButton.setToolTipText("<html>\n"
                + "このボタンをクリックして、テキストファイル開くと<br>\n"
                + "ファイルの各行が左欄に入力されます\n"
                + "</html>");
        readFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                readFileButtonActionPerformed(evt);
            }
        });

        // The spinner starts at 0 with no upper bound and a step of 1. setCommentsTextArea clamps
        // the value to the number of loaded lines.
        lineNumberSpinner.setModel(new javax.swing.SpinnerNumberModel(0, 0, null, 1));
        lineNumberSpinner.setToolTipText("ファイルの何行目を左欄に入力するかを指定します");
        lineNumberSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                lineNumberSpinnerStateChanged(evt);
            }
        });

        enableHttpCheckBox.setText(bundle.getString("ENABLE_WEB_ACCESS"));
        enableHttpCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enableHttpCheckBoxActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(12, 12, 12)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.TRAILING, false)
                        .add(GroupLayout.LEADING, commentsTextArea)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(startToggleButton, GroupLayout.PREFERRED_SIZE, 143, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel1, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(lineNumberSpinner, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE)
                        .add(readFileButton)
                        .add(passcodeTextField, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE)))
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(displayVotingResutsButton, GroupLayout.PREFERRED_SIZE, 258, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(resetVoteButton)))
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(displayMessagesButton, GroupLayout.PREFERRED_SIZE, 258, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(enableHttpCheckBox)
                        .add(30, 30, 30))))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(startToggleButton, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                        .add(jLabel2)))
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(21, 21, 21)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(jLabel1)
                        .add(passcodeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))))
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jPanel1Layout.createSequentialGroup()
                        .add(readFileButton)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(lineNumberSpinner, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                        .add(commentsTextArea, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .add(18, 18, 18)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(displayMessagesButton, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                        .add(enableHttpCheckBox))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                        .add(displayVotingResutsButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                        .add(resetVoteButton, GroupLayout.PREFERRED_SIZE, 41, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap())
        );

        jScrollPane1.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The log pane is read-only, so its text only grows through appendLog.
        logTextPane.setEditable(false);
        logTextPane.setToolTipText("<html>投稿の状況の記録が表示されます<br>\n"
                + "内容を保存するには File メニューから Save log を選んでください\n</html>");
        jScrollPane1.setViewportView(logTextPane);

        jMenu1.setText(bundle.getString("FILE"));

        saveLogMenuItem.setText(bundle.getString("SAVE LOG"));
        saveLogMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveLogMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(saveLogMenuItem);

        exitMenuItem.setText(bundle.getString("EXIT"));
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        jMenu1.add(exitMenuItem);

        jMenuBar1.add(jMenu1);

        copyMenu.setText(bundle.getString("EDIT"));

        // The cut, copy and paste accelerators act only on the comment text area; the log is
        // copied through its own menu item.
        cutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        cutMenuItem.setText(bundle.getString("CUT"));
        cutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cutMenuItemActionPerformed(evt);
            }
        });
        copyMenu.add(cutMenuItem);

        copyMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        copyMenuItem.setText(bundle.getString("COPY"));
        copyMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyMenuItemActionPerformed(evt);
            }
        });
        copyMenu.add(copyMenuItem);

        pasteMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        pasteMenuItem.setText(bundle.getString("PASTE"));
        pasteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pasteMenuItemActionPerformed(evt);
            }
        });
        copyMenu.add(pasteMenuItem);

        copyLogMenuItem.setText(bundle.getString("COPY LOG"));
        copyLogMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyLogMenuItemActionPerformed(evt);
            }
        });
        copyMenu.add(copyLogMenuItem);

        jMenuBar1.add(copyMenu);

        settingsMenu.setText(bundle.getString("SETTINGS"));

        broadcastMenuItem.setText(bundle.getString("BROADCAST"));
        broadcastMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                broadcastMenuItemActionPerformed(evt);
            }
        });
        settingsMenu.add(broadcastMenuItem);

        jMenuBar1.add(settingsMenu);

        helpMenu.setText(bundle.getString("HELP"));

        helpMenuItem.setText(bundle.getString("HELP"));
        helpMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(helpMenuItem);

        aboutMenuItem.setText(bundle.getString("ABOUT"));
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(jScrollPane1)
                        .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE))
        );

        // pack sizes the frame to its preferred layout, which is no smaller than the 520 by 330
        // minimum set above.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    
    private void resetVoteButtonActionPerformed(java.awt.event.ActionEvent evt)
    {//GEN-FIRST:event_resetVoteButtonActionPerformed
        // The reset is logged before the map is cleared. nchoices keeps its old counts until
        // countVotes runs again.
        this.appendLogWithTimestamp("#\tRESET VOTE COUNT\n");
        this.resetChoices();
    }//GEN-LAST:event_resetVoteButtonActionPerformed
    
    private void startToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startToggleButtonActionPerformed
        // A stop request is still pending because the broadcast thread only sees the flag after
        // its sleep. The press is refused and the button is put back to idle, so the user can
        // press again once the thread has exited.
        if (this.broadcasterIsTerminating) {
            startToggleButton.setSelected(false);
            startToggleButton.setForeground(Color.BLACK);
            return;
        }
        // Passcode and port are read on each start, so channel or passcode changes made while
        // stopped take effect here. The broadcaster reads the channel when its run begins.
        if (!this.receiverIsRunning) {
            // starts broadcaster
            this.startBroadcast();
            // starts receiver
            this.receiver.setMyPasscode(this.passcodeTextField.getText().trim());
            // For example, channel C stores 2, giving port 3102.
            this.receiver.setReceiverPort(PORT_SUBMISSION + this.serverChannel);
            this.receiver.startReceiver();
            this.receiverIsRunning = true;
            // change the button text so the next action will turns off receiver
            startToggleButton.setForeground(Color.RED);
            startToggleButton.setText(ResourceBundle.getBundle("lantaro/TMBundle")
                    .getString("RUNNING"));
            this.appendLogWithTimestamp("#\tSTART LISTENING\n");
        } else {
            // stops broadcast
            this.stopBroadcast();
            // stops receiver
            this.receiver.terminateReceiver();
            // The flag is cleared only after terminateReceiver, so the next press takes the start
            // branch.
            this.receiverIsRunning = false;
            // change the button text so the next action will turns on receiver
            startToggleButton.setForeground(Color.BLACK);
            startToggleButton.setText(ResourceBundle.getBundle("lantaro/TMBundle")
                    .getString("START"));
            this.appendLogWithTimestamp("#\tSTOP LISTENING\n");
        }
    }//GEN-LAST:event_startToggleButtonActionPerformed
    
    /**
     * This is reached both from the Exit menu and, with a null event, from the window-closing
     * listener set in the constructor.
     */
    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_exitMenuItemActionPerformed
        // exit
        if (this.confirmToSaveDialogue() < 0) {
            // canceled by user
            return;
        }
        // Shutdown runs in this order: broadcaster, receiver, HTTP server, then preferences are
        // saved so the current settings and window position persist.
        this.stopBroadcast();
        this.receiver.terminateReceiver();
        if (this.httpserver != null) {
            this.httpserver.stopServer();
        }
        this.savePreferences();
        System.exit(0);
    }//GEN-LAST:event_exitMenuItemActionPerformed
    
    private void copyLogMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyLogMenuItemActionPerformed
        // This copies whatever is currently selected in the log pane to the clipboard.
        this.logTextPane.copy();
    }//GEN-LAST:event_copyLogMenuItemActionPerformed
    
    private void saveLogMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_saveLogMenuItemActionPerformed
        this.saveLogFile();
    }//GEN-LAST:event_saveLogMenuItemActionPerformed
    
    private void displayVotingResutsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayVotingResutsButtonActionPerformed
        // The dialog is created once and the same instance is reused on each later click.
        if (this.votingSummaryDialog == null) {
            this.votingSummaryDialog = new TMVotingSummary(this, false);
        }
        this.votingSummaryDialog.setVisible(true);
    }//GEN-LAST:event_displayVotingResutsButtonActionPerformed
    
    private void displayMessagesButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayMessagesButtonActionPerformed
        if (this.messageDialog == null) {
            this.messageDialog = new TMMessages(this, false);
        }
        // The table is refreshed on every click so the dialog shows messages received since it was
        // last opened.
        this.messageDialog.updateTable();
        this.messageDialog.setVisible(true);
    }//GEN-LAST:event_displayMessagesButtonActionPerformed
    
    /**
     * Pressing Enter in the passcode field pushes the trimmed text to the receiver right away,
     * even while it is running.
     */
    private void passcodeTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_passcodeTextFieldActionPerformed
        this.appendLogWithTimestamp("#\tSET PASSCODE " + this.passcodeTextField.getText().trim() + "\n");
        if (this.receiver != null) {
            this.receiver.setMyPasscode(this.passcodeTextField.getText().trim());
        }
    }//GEN-LAST:event_passcodeTextFieldActionPerformed
    
    /**
     * The channel buttons only change serverChannel. A running receiver and broadcaster keep their
     * ports until the next start.
     */
    private void channelARadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_channelARadioButtonActionPerformed
        this.appendLogWithTimestamp("#\tSELECT CHANNEL A\n");
        this.serverChannel = 0;
    }//GEN-LAST:event_channelARadioButtonActionPerformed
    
    private void channelBRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_channelBRadioButtonActionPerformed
        this.appendLogWithTimestamp("#\tSELECT CHANNEL B\n");
        this.serverChannel = 1;
    }//GEN-LAST:event_channelBRadioButtonActionPerformed
    
    private void channelCRadioButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_channelCRadioButtonActionPerformed
        this.appendLogWithTimestamp("#\tSELECT CHANNEL C\n");
        this.serverChannel = 2;
    }//GEN-LAST:event_channelCRadioButtonActionPerformed
    
    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        // A new non-modal dialog is created on each click.
        TMAboutDialog about = new TMAboutDialog(this, false);
        about.setVisible(true);
    }//GEN-LAST:event_aboutMenuItemActionPerformed
    
    private void helpMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_helpMenuItemActionPerformed
        TMHelpDialog help = new TMHelpDialog(this, false);
        help.setVisible(true);
    }//GEN-LAST:event_helpMenuItemActionPerformed
    
    private void cutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cutMenuItemActionPerformed
        this.commentsTextArea.cut();
    }//GEN-LAST:event_cutMenuItemActionPerformed
    
    private void copyMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_copyMenuItemActionPerformed
        this.commentsTextArea.copy();
    }//GEN-LAST:event_copyMenuItemActionPerformed
    
    private void pasteMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_pasteMenuItemActionPerformed
        this.commentsTextArea.paste();
    }//GEN-LAST:event_pasteMenuItemActionPerformed
    
    private void lineNumberSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_lineNumberSpinnerStateChanged
        this.setCommentsTextArea();
    }//GEN-LAST:event_lineNumberSpinnerStateChanged
    
    private void readFileButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_readFileButtonActionPerformed
        this.openCommentFile();
    }//GEN-LAST:event_readFileButtonActionPerformed
    
    private void broadcastMenuItemActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_broadcastMenuItemActionPerformed
        // The dialog receives the current address so it can display it. changeBroadcastAddress
        // below copies four new bytes into this same array.
        TMBcasAddrSettingDialog bcas = new TMBcasAddrSettingDialog(this, false);
        bcas.setBroadcastAddressToTextField(this.broadcastAddress);
        bcas.setVisible(true);
    }//GEN-LAST:event_broadcastMenuItemActionPerformed
    
    private void enableHttpCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_enableHttpCheckBoxActionPerformed
        // The HTTP server uses fixed port 3080 and is created only if none exists. Unchecking
        // stops and discards it, so checking again creates a fresh one.
        if (this.enableHttpCheckBox.isSelected()) {
            // start http server
            if (this.httpserver == null) {
                this.httpserver = new TMHttpServer(this, 3080);
                this.appendLogWithTimestamp("#\tSTART HTTPD\n");
            }
        } else {
            if (this.httpserver != null) {
                this.httpserver.stopServer();
                this.httpserver = null;
                this.appendLogWithTimestamp("#\tSTOP HTTPD\n");
            }
        }
    }//GEN-LAST:event_enableHttpCheckBoxActionPerformed
    
    /**
     * Returns 0 when the log is written. Returns -1 when the chooser is cancelled, the user
     * declines to overwrite, or an IOException occurs. Through confirmToSaveDialogue, -1 makes the
     * exit handler abort.
     */
    private int saveLogFile() {
        // specify filename via a dialog
        JFileChooser fileChooser = new JFileChooser();
        if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            // canceled
            return -1;
        }
        File outputFile = fileChooser.getSelectedFile();
        
        // check if the user wants to overwite existing file 
        if (outputFile.exists()) {
            if (!this.canOverwriteFile(outputFile.getName())) {
                return -1; //canceled by user
            }
        }

        // save content of the log pane
        try (BufferedWriter writer
                    = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "utf-8"))) {
            writer.write(this.logTextPane.getText());
        } catch (IOException ioe) {
            return -1; //canceled due to error
        }
        return 0; 
    }

    /**
     * The user is only asked when the receiver holds messages. Yes returns saveLogFile's result,
     * so a cancelled or failed save also cancels the exit. No returns 0 and Cancel returns -1.
     * Closing the dialog gives CLOSED_OPTION, which matches neither branch and returns 0.
     */
    private int confirmToSaveDialogue() {
        // ask the user if the log should be saved
        if (this.receiver.hasMessage()) {
            int rc = JOptionPane.showConfirmDialog(new JPanel(),
                    ResourceBundle.getBundle("lantaro/TMBundle")
                            .getString("DO YOU WANT TO SAVE FEEDBACK FROM STUDENTS?"));
            if (rc == JOptionPane.YES_OPTION) {
                // yes
                return this.saveLogFile();
            } else {
                //no or canceled by the user
                if (rc == JOptionPane.CANCEL_OPTION) {
                    return -1; //canceled by user
                }
            }
        }
        return 0;
    }

    /**
     * These keys must match those read in restorePreferences.
     */
    public void savePreferences() {
        // save passcode
        prefs.put("PASSCODE", passcodeTextField.getText());
        // save channel info
        prefs.putInt("CHANNEL", serverChannel);
        //save broadcast address
        prefs.putByteArray("BROADCAST", broadcastAddress);
        // save window location
        Rectangle fbound = getBounds();
        // Only the window's position is stored, not its size.
        prefs.putInt("WIN_LOC_X", fbound.x);
        prefs.putInt("WIN_LOC_Y", fbound.y);
    }

    /**
     * The constructor calls this after initComponents because it sets radio buttons and the
     * passcode field. Missing keys fall back to channel 0, the current broadcast array, passcode
     * "any" and location (10, 10).
     */
    public void restorePreferences() {
        // resotre channel
        this.serverChannel = prefs.getInt("CHANNEL", 0);
        // A stored channel outside 0 to 2 falls back to channel A and is corrected in the field
        // too.
        switch (this.serverChannel) {
            case 0:
                channelARadioButton.setSelected(true);
                break;
            case 1:
                channelBRadioButton.setSelected(true);
                break;
            case 2:
                channelCRadioButton.setSelected(true);
                break;
            default:
                this.serverChannel = 0;
                channelARadioButton.setSelected(true);
        }
        // restore broadcast address
        broadcastAddress = prefs.getByteArray("BROADCAST", broadcastAddress);
        // restore passcode
        passcodeTextField.setText(prefs.get("PASSCODE", "any"));
        // restore window location
        int x = prefs.getInt("WIN_LOC_X", 10);
        // The saved x and y come from getBounds in savePreferences, so the window reopens where it
        // was closed.
        int y = prefs.getInt("WIN_LOC_Y", 10);
        setLocation(x, y);
    }

    /**
     * Only the per-user map is cleared; the counters in nchoices are left as they are.
     */
    public void resetChoices() {
        synchronized (this.choices) {
            this.choices.clear();
        }
    }

    /**
     * Keeps one vote per user ID, and a later vote replaces an earlier one; choices outside 0 to 9
     * are dropped. For example, if user u1 votes 3 and then 5, the map holds u1 mapped to 5 and
     * counts as a single vote for 5. The lock on the map is shared with countVotes and
     * resetChoices.
     */
    public void votedTo(String userid, int choice) {
        synchronized (this.choices) {
            if (choice < 0 || choice > 9) {
                return;
            }
            // remove the students if the same student sends messaga again
            this.choices.remove(userid);
            this.choices.put(userid, choice);
        }
    }

    /**
     * Rebuilds nchoices from scratch under the map's lock. For example, a map of {a:2, b:2, c:7}
     * gives nchoices[2] = 2, nchoices[7] = 1 and zero everywhere else.
     */
    public void countVotes() {
        synchronized (this.choices) {
            // initialize array
            for (int c = 0; c < 10; c++) {
                this.nchoices[c] = 0;
            }
            // counter votes one by one
            Set set = this.choices.keySet();
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                Object userid = iter.next();
                // get the choice for userid
                int c = this.choices.get(userid);
                // votedTo already filters the range, but choices is public, so any entry placed in
                // it directly is range-checked again here.
                if (c < 0 || c > 9) {
                    // check if the choice is within 0-9
                    continue;
                }
                this.nchoices[c]++;
            }
        }
    }

    /**
     * The nested synchronized on the same map is reentrant. Cloning the counters while holding the
     * lock gives a consistent snapshot, and the string is then built outside the lock.
     */
    public String getVoteCountInJSON() {
         boolean firstElement = true;

        int[] counts;
        synchronized (this.choices) {
            this.countVotes();
            counts = this.nchoices.clone();
        }

        StringBuilder strBuf = new StringBuilder("");
        strBuf.append("[");
        // The result always holds ten objects, for items 0 to 9, such as
        // [{"item":0,"count":2},{"item":1,"count":0},...].
        for (int i = 0; i <= 9; i++) {
            if (firstElement) {
                firstElement = false;
            } else {
                strBuf.append(",");
            }
            strBuf.append("{");
            strBuf.append("\"item\":" + i + ",");
            strBuf.append("\"count\":" + counts[i]);
            strBuf.append("}");
        }
        strBuf.append("]");

        return strBuf.toString();
    }

    /**
     * This returns true, so the constructor's check always lets startup continue.
     */
    public boolean isFaculty() {
        return true;
    }
    
    /**
     * Text is inserted at the document's end. A BadLocationException is swallowed, and nothing is
     * appended in that case.
     */
    public void appendLog(String str) {
        Document doc = this.logTextPane.getDocument();
        try {
            doc.insertString(doc.getLength(), str, null);
        } catch (BadLocationException ex) {
        }
    }

    /**
     * Each line is prefixed with year/month/day and 24-hour hours:minutes:seconds, then a tab. A
     * new formatter is made on every call.
     */
    public void appendLogWithTimestamp(String msg) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss");
        this.appendLog(dateFormat.format(date) + "\t" + msg);
    }

    /**
     * With OK_CANCEL_OPTION the OK button returns OK_OPTION, which has the same value 0 as
     * YES_OPTION, so the comparison accepts OK. Cancel or closing the dialog returns false.
     */
    public boolean canOverwriteFile(String fn) {
        int rc = JOptionPane.showConfirmDialog(this,
                ResourceBundle.getBundle("lantaro/TMBundle").getString("FILE")
                + " \"" + fn + "\" " + ResourceBundle.getBundle("lantaro/TMBundle")
                        .getString("EXIST. DO YOU WANT TO OVERWRITE IT?"), "WARNING",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (rc == JOptionPane.YES_OPTION) {
            return true;
        }
        return false;
    }

    /**
     * Copies element by element into the existing array, so every holder of this reference sees
     * the new address. bcas needs at least four elements. A running broadcaster resolved its
     * address when it started, so the change applies from the next start.
     */
    public void changeBroadcastAddress(byte[] bcas) {
        this.broadcastAddress[0] = bcas[0];
        this.broadcastAddress[1] = bcas[1];
        this.broadcastAddress[2] = bcas[2];
        this.broadcastAddress[3] = bcas[3];
    }

    /**
     * Puts the toggle back to its idle state so the next press starts listening again. Unlike the
     * toggle's stop branch, this neither stops the broadcaster nor resets the button colour.
     */
    public void receiverTerminated() {
        this.receiverIsRunning = false;
        this.startToggleButton.setSelected(false);
        this.startToggleButton.setText("Start");
    }

    /**
     * Does nothing while a live broadcast thread exists. Otherwise a fresh thread is made, since a
     * Thread object can only be started once.
     */
    public void startBroadcast() {
        if (this.broadcaster != null) {
            if (this.broadcaster.isAlive()) {
                return;
            }
        }
        this.broadcaster = new BroadcastThread();
        this.broadcaster.start();
    }

    /**
     * Stopping only sets the flag and waits 100 ms. The thread may be in its five-second sleep, so
     * it can still run after the reference is dropped. It exits at its next flag check, clears the
     * flag and closes its socket, and the start toggle refuses to restart until then.
     */
    public void stopBroadcast() {
        if (this.broadcaster == null) {
            return;
        }
        if (this.broadcaster.isAlive()) {
            this.broadcasterIsTerminating = true;
            try {
                Thread.sleep(100); //wait till terminated
            } catch (InterruptedException ex) {
            }
            this.broadcaster = null;
        }
    }

    /**
     * Builds a one-field JSON object from the comment area. For example, the text He said "hi"
     * with a newline and then ok becomes {"comment":"He said &quot;hi&quot;<br>ok"}. Backslashes
     * are doubled first, so the later replacements add none that get doubled. Each CR and each LF
     * becomes its own <br>, so a CRLF pair yields two.
     */
    public String getCommentsInJSON() {
        String comments = this.commentsTextArea.getText();
        comments = comments.replace("\\", "\\\\");
        comments = comments.replaceAll("\"", "&quot;");
        comments = comments.replaceAll("[\r\n]", "<br>");

        StringBuilder strBuf = new StringBuilder("");
        strBuf.append("{");

        strBuf.append("\"comment\":\"" + comments + "\"");

        strBuf.append("}");

        return strBuf.toString();
    }

    /**
     * This and the next three methods forward to the receiver, which stores the submitted
     * messages; the frame adds nothing to the results.
     */
    public String getMessageInJSON_Id(int id) {
        return this.receiver.getMessageInJSON_Id(id);
    }

    public String getMessagesInJSON(int nmsg) {
        return this.receiver.getMessagesInJSON(nmsg);
    }

    public List<List<String>> getMessages(int nmsg) {
        return this.receiver.getMessages(nmsg);
    }

    public List<List<String>> getNewMessages() {
        return this.receiver.getNewMessages();
    }
    
    /**
     * A new RSA pair with a 512-bit modulus is generated on each startup, and the broadcast thread
     * sends its public half. If the algorithm is unavailable, the pair and both keys are set to
     * null.
     */
    public void generateKeyPair() {
        try {
            KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
            keygen.initialize(RSA_KEY_LENGTH);
            this.rsaKeyPair = keygen.generateKeyPair(); //generate a key pair
            this.publicKey = (RSAPublicKey) this.rsaKeyPair.getPublic();
            this.privateKey = (RSAPrivateKey) this.rsaKeyPair.getPrivate();
        } catch (NoSuchAlgorithmException e) {
            this.rsaKeyPair = null;
            this.publicKey = null;
            this.privateKey = null;
        }
    }

    private static void hexDump(byte[] dump) {
        HexDumpEncoder hexDump = new HexDumpEncoder();
        System.out.println(hexDump.encode(dump));
    }

    /**
     * Opens a chooser with a .txt filter. On approval it clears the list and reads the file as
     * UTF-8, cutting each line to MAXCHARS. A cancelled chooser keeps the previous list. In both
     * cases the spinner is reset and the display recomputed.
     */
    private void openCommentFile() {
        // specify filename
        JFileChooser fileChooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Plain text", "txt");
        fileChooser.addChoosableFileFilter(filter);
        int status = fileChooser.showOpenDialog(this);
        if (status == JFileChooser.APPROVE_OPTION) {
            File commentFile = fileChooser.getSelectedFile();
            this.commentList.clear();

            // open the file
            try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(commentFile), "UTF-8"))) {
                // Reading continues only while the reader reports input ready; each line read is
                // kept, truncated if longer than MAXCHARS.
                while (reader.ready()) {
                    String line = reader.readLine();
                    if (line.length() > MAXCHARS) {
                        line = line.substring(0, MAXCHARS);
                    }
                    this.commentList.add(line);
                }
            } catch (IOException ioe) {
                this.commentsTextArea.setText("cannot open file: " + commentFile.getName());
            }
        }
        // setValue fires the spinner listener, which calls setCommentsTextArea. SpinnerNumberModel
        // only notifies when the value actually changes, so the clamping there settles after one
        // extra step.
        this.lineNumberSpinner.setValue(0); //bacck to 0
        this.setCommentsTextArea();
    }

    /**
     * Shows the line at the spinner's 1-based index, clamping it to the range 1 to size and
     * writing the clamped value back. Writing it back re-enters this method through the listener,
     * which then finds the value in range. For example, with 3 lines and the spinner at 5, n
     * becomes 3 and list index 2 is shown. With an empty list the spinner is forced to 0 and the
     * text area is left as it is.
     */
    private void setCommentsTextArea() {
        int n = (Integer) this.lineNumberSpinner.getValue();
        if (this.commentList != null) {
            if (this.commentList.size() > 0) {
                if (n < 1) {
                    n = 1;
                    this.lineNumberSpinner.setValue(n);
                } else if (n > this.commentList.size()) {
                    n = this.commentList.size();
                    this.lineNumberSpinner.setValue(n);
                }
                String comment = this.commentList.get(n - 1);
                this.commentsTextArea.setText(comment);
                return;
            }
        }
        this.lineNumberSpinner.setValue(0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built and shown on the event dispatch thread, where the constructor's
        // dialogs and Swing calls run.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new TMController().setVisible(true);
            }
        });
    }

    // <editor-fold defaultstate="collapsed"
    // desc="inner class: BroadcastThread">
    class BroadcastThread extends Thread {

        /**
         * The socket is opened when run begins and closed before run returns on the stop,
         * address-failure and exception paths.
         */
        private DatagramSocket dsock;

        public BroadcastThread() {
        }

        /**
         * Opens a broadcast-enabled socket. The destination address and port are fixed from the
         * controller's fields once, at the start. The loop then rebuilds the packet from the
         * current comment text, sends it and sleeps. Failing to open the socket or resolve the
         * address clears the controller's reference and returns without logging.
         */
        public void run() {
            //open datagram 
            try {
                this.dsock = new DatagramSocket();
                this.dsock.setBroadcast(true);
            } catch (SocketException ex) {
                // The socket could not be opened, so the reference is cleared and startBroadcast
                // can try again later.
                TMController.this.broadcaster = null;
                return;
            }

            //create packet
            byte[] sendData = new byte[BROADCAST_MESSAGE_LENGTH];
            DatagramPacket pkt = new DatagramPacket(sendData, sendData.length);
            try {
                // getByAddress with four bytes yields an IPv4 address; an array of illegal length
                // throws UnknownHostException.
                InetAddress iaddr = InetAddress.getByAddress(TMController.this.broadcastAddress);
                pkt.setAddress(iaddr);
            } catch (UnknownHostException ex) {
                //unknown addresss
                this.dsock.close();
                TMController.this.broadcaster = null;
                return;
            }
            // The port is computed once here, so a channel chosen while broadcasting does not
            // apply until the next start.
            pkt.setPort(PORT_BROADCAST + TMController.this.serverChannel);

            byte[] pubkeyMod = null;
            byte[] pubkeyExp = null;
            if (TMController.this.publicKey != null) {
                // BigInteger.toByteArray gives big-endian two's complement with a sign bit. A
                // 512-bit modulus has its top bit set, so it takes 65 bytes, a leading zero plus
                // 64.
                pubkeyMod = TMController.this.publicKey.getModulus().toByteArray();
                pubkeyExp = TMController.this.publicKey.getPublicExponent().toByteArray();
            }

            try {
                while (true) {
                    // The flag is checked once per iteration before the packet is built, so a stop
                    // takes effect within one interval.
                    if (TMController.this.broadcasterIsTerminating) {
                        // The thread clears the flag itself so the start toggle accepts the next
                        // press.
                        TMController.this.broadcasterIsTerminating = false;
                        this.dsock.close();
                        return;
                    }
                    // get commont form the interface component
                    String comment = TMController.this.commentsTextArea.getText();
                    // make sure total chaacter length is less than the capacity
                    if (comment.getBytes("UTF-8").length > 255) {
                        // binary search for maximum lenth 
                        int k = 0;
                        // Binary search for the longest prefix that fits. k is a prefix length
                        // known to fit and ell an upper end. For example, 200 characters of 3
                        // bytes each: the midpoints tried are 99 (too long), 49, 74, 86 (too
                        // long), 80, 83, 84 and 85 (exactly 255 bytes). The search stops with k =
                        // 85 and ell = 86.
                        int ell = comment.length() - 1;
                        do {
                            String sh = comment.substring(0, (k + ell) / 2);
                            if (sh.getBytes("UTF-8").length <= 255) {
                                k = (k + ell) / 2;
                            } else {
                                ell = (k + ell) / 2;
                            }
                        } while ((ell - k) > 1);
                        comment = comment.substring(0, k);
                    }
                    byte[] commentData = comment.getBytes("UTF-8");
                    //comment strings first, modulus and exponent in the following
                    int bp = 0;
                    // Lengths of 128 to 255 are stored as negative Java bytes; the bit pattern is
                    // the unsigned length.
                    sendData[bp++] = (byte) commentData.length;
                    // bp is also bounded by the packet size, so copying can never run past the
                    // 1024-byte buffer.
                    for (int i = 0; i < commentData.length && bp < BROADCAST_MESSAGE_LENGTH; bp++, i++) {
                        sendData[bp] = commentData[i];
                    }
                    // The packet layout is
                    // [len][comment][modLen][modulus][expLen][exponent][zeros]. For example, with
                    // a 10-byte comment, a 65-byte modulus and a 3-byte exponent, these fields
                    // fill bytes 0, 1-10, 11, 12-76, 77 and 78-80, and bytes 81-1023 are zeros.
                    if (pubkeyMod != null && pubkeyExp != null) {
                        sendData[bp++] = (byte) pubkeyMod.length;
                        for (int i = 0; i < pubkeyMod.length && bp < BROADCAST_MESSAGE_LENGTH; bp++, i++) {
                            sendData[bp] = pubkeyMod[i];
                        }
                        sendData[bp++] = (byte) pubkeyExp.length;
                        for (int i = 0; i < pubkeyExp.length && bp < BROADCAST_MESSAGE_LENGTH; bp++, i++) {
                            sendData[bp] = pubkeyExp[i];
                        }
                    }
                    //padding
                    for (; bp < BROADCAST_MESSAGE_LENGTH; bp++) {
                        // sendData is reused on every iteration, so zeroing the tail clears bytes
                        // left over from an earlier, longer packet.
                        sendData[bp] = 0;
                    }
                    // send the packet
                    pkt.setData(sendData);
                    // setData also resets the packet length to the full 1024 bytes before each
                    // send.
                    dsock.send(pkt);
                    // wait several second before the next broadcast
                    Thread.sleep(BORADCAST_INTERVAL_MS);
                }
            } catch (IOException ex) {
                // An I/O error is logged and ends the thread. An interrupt ends it without a log
                // line. Both fall through to close the socket and clear the reference.
                TMController.this.appendLogWithTimestamp("#\tBROADCAST ERROR\n");
            } catch (InterruptedException ex) {
            }
            this.dsock.close();
            // Clearing the reference lets a later startBroadcast create a new thread, since this
            // one cannot be restarted.
            TMController.this.broadcaster = null;
        }
    }
    //</editor-fold>
}
