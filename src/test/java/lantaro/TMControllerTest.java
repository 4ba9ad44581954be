/*
 * Drives a real TMController through its Swing components, sockets and HTTP server to check
 * feedback intake, broadcasting, vote counting, the web JSON, the dialogs and saved settings. Each
 * test starts from cleared package preferences and a broadcast address of 127.0.0.1. Private
 * fields are read by reflection, and Swing work runs on the event thread with invokeAndWait.
 * submit feeds the controller's receiver on a free port, encrypting fields with the controller's
 * public key.
 */
package lantaro;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TMControllerTest {

    private TMController controller;
    private TMReceiver receiver;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Clearing stops settings saved by an earlier run or by settingsComeBackInANewController
        // from reaching this test's controller.
        Preferences.userNodeForPackage(TMController.class).clear();
        controller = newController();
        // never broadcast beyond this machine
        controller.changeBroadcastAddress(new byte[] {127, 0, 0, 1});
        // The controller's own receiver, so tests can configure, start and stop the instance the
        // controller uses.
        receiver = (TMReceiver) field(controller, "receiver");
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, pass or fail, so the next test does not start with a receiver or
        // broadcast left running.
        receiver.terminateReceiver();
        controller.stopBroadcast();
        SwingUtilities.invokeAndWait(() -> controller.dispose());
    }

    private static TMController newController() throws Exception {
        // A one-element array lets the lambda hand back the instance, since a lambda cannot assign
        // a local variable; construction happens on the event thread.
        TMController[] c = new TMController[1];
        SwingUtilities.invokeAndWait(() -> c[0] = new TMController());
        return c[0];
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class, not inherited
        // ones; setAccessible opens private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void click(String button) throws Exception {
        AbstractButton b = (AbstractButton) field(controller, button);
        // doClick runs the button's listeners at once on the event thread, so their effects are
        // complete when invokeAndWait returns.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    private String log() throws Exception {
        return ((javax.swing.JTextPane) field(controller, "logTextPane")).getText();
    }

    private void startReceiver(String passcode) throws Exception {
        // Binding port 0 asks the system for a free port; closing it releases that number for the
        // receiver to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The passcode and port are set before startReceiver so the receiver starts with them.
        receiver.setMyPasscode(passcode);
        receiver.setReceiverPort(port);
        receiver.startReceiver();
    }

    private String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, controller.publicKey);
        // Each encrypted byte becomes two hex digits and a space; for example, bytes 0x0a and 0xff
        // give "0a ff ".
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x ", b & 0xff));
        }
        return hex.toString();
    }

    private String submit(String passcode, String userid, String nickname, Object choice, String message)
            throws Exception {
        Socket sock = null;
        // Retries up to 52 times, 100 ms apart (about five seconds), because the receiver thread
        // may not be listening yet.
        for (int i = 0; sock == null; i++) {
            try {
                sock = new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException ex) {
                if (i > 50) throw ex;
                Thread.sleep(100);
            }
        }
        try {
            // A ten-second read timeout makes a silent receiver fail the test instead of hanging
            // it.
            sock.setSoTimeout(10000);
            Writer out = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
            // Only passcode, userid and hostname are encrypted; nickname, choice and message go as
            // plain text, one key=value per line.
            out.write("passcode=" + encrypt(passcode) + "\nuserid=" + encrypt(userid)
                    + "\nhostname=" + encrypt("pc1") + "\nnickname=" + nickname
                    + "\nchoice=" + choice + "\nmessage=" + message + "\n");
            out.flush();
            // Ends the request stream so the receiver sees the whole request, while the socket
            // stays open for the one-line reply.
            sock.shutdownOutput();
            return new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8")).readLine();
        } finally {
            sock.close();
        }
    }

    @Test
    public void feedbackIsAcceptedOnlyWithThePasscode() throws Exception {
        startReceiver("secret");
        assertEquals("Cannot send your feedback", submit("wrong", "bob", "Bob", 2, "no"));
        assertFalse(receiver.hasMessage());

        assertEquals("Message accepted", submit("secret", "alice", "Alice", 1, "I see"));
        // The log line holds userid, hostname, nickname, choice and message separated by tabs.
        assertTrue(log().contains("alice\tpc1\tAlice\t1\tI see\t"));
        assertTrue(controller.getVoteCountInJSON().contains("{\"item\":1,\"count\":1}"));

        JTextField passcode = (JTextField) field(controller, "passcodeTextField");
        // Entering "any" and firing the field's action makes the receiver accept any passcode, so
        // "whatever" gets through below.
        SwingUtilities.invokeAndWait(() -> {
            passcode.setText("any");
            passcode.postActionEvent();
        });
        assertEquals("Message accepted", submit("whatever", "bob", "Bob", 2, "ok"));
        assertTrue(controller.getVoteCountInJSON().contains("{\"item\":2,\"count\":1}"));
    }

    @Test
    public void aBadClientDoesNotEndTheReceiver() throws Exception {
        startReceiver("any");
        // A choice that is not a number is still accepted.
        assertEquals("Message accepted", submit("x", "eve", "Eve", "abc", "not a number"));

        // A linger of 0 turns close into an abortive reset during a partial request; the following
        // submit shows the receiver kept running.
        try (Socket reset = new Socket("127.0.0.1", port)) {
            reset.setSoLinger(true, 0); // closing sends a reset
            reset.getOutputStream().write("nickname=Mallory".getBytes("UTF-8"));
        }
        assertEquals("Message accepted", submit("x", "alice", "Alice", 1, "still here"));
        assertTrue(log().contains("Alice\t1\tstill here\t"));
    }

    @Test
    public void stoppingAReceiverThatHasEndedReturns() throws Exception {
        TMReceiver ended;
        // Holding the port makes the second receiver's bind fail, so its thread ends; join waits
        // up to five seconds for that.
        try (ServerSocket busy = new ServerSocket(0)) {
            ended = new TMReceiver(controller, busy.getLocalPort());
            ended.startReceiver();
            ended.receiver.join(5000); // the port is taken, so the receiver ends
        }
        // Stopping runs on a daemon thread so a stop that never returns fails the assertion
        // instead of blocking the test run.
        Thread stop = new Thread(ended::terminateReceiver);
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
    }

    @Test
    public void broadcastCarriesCommentAndPublicKey() throws Exception {
        // Broadcasts go to UDP port 3100 plus the channel index; binding to loopback matches the
        // address set in setUp.
        int channel = (Integer) field(controller, "serverChannel");
        try (DatagramSocket sock = new DatagramSocket(3100 + channel, InetAddress.getByName("127.0.0.1"))) {
            sock.setSoTimeout(10000);
            ((javax.swing.JTextArea) field(controller, "commentsTextArea")).setText("Any questions?");
            controller.startBroadcast();
            byte[] buf = new byte[1024];
            sock.receive(new DatagramPacket(buf, buf.length));

            // Each field follows a one-byte length. For example, "Any questions?" is 14 bytes, so
            // byte 0 is 14 and the modulus length sits at index 15.
            int bp = 0;
            int len = buf[bp++] & 0xff;
            assertEquals("Any questions?", new String(buf, bp, len, "UTF-8"));
            bp += len;
            len = buf[bp++] & 0xff;
            // BigInteger reads the bytes as big-endian two's complement, so equality needs a
            // leading zero byte wherever the top bit would otherwise make the number negative.
            assertEquals(controller.publicKey.getModulus(), new BigInteger(Arrays.copyOfRange(buf, bp, bp + len)));
            bp += len;
            len = buf[bp++] & 0xff;
            assertEquals(controller.publicKey.getPublicExponent(), new BigInteger(Arrays.copyOfRange(buf, bp, bp + len)));
        }
    }

    @Test
    public void votesCountByChoiceAndReset() throws Exception {
        // Votes are kept per user, so a later vote from the same user replaces the earlier one.
        controller.votedTo("u1", 3);
        controller.votedTo("u1", 5); // replaces u1's first vote
        controller.votedTo("u2", 5);
        controller.votedTo("u3", 10); // out of range, ignored
        String json = controller.getVoteCountInJSON();
        assertTrue(json.contains("{\"item\":3,\"count\":0}"));
        assertTrue(json.contains("{\"item\":5,\"count\":2}"));

        click("resetVoteButton");
        // Recounting after the reset shows every per-choice count at zero.
        controller.countVotes();
        assertEquals(0, Arrays.stream(controller.nchoices).sum());
        assertTrue(log().contains("RESET VOTE COUNT"));
    }

    @Test
    public void lineSpinnerClampsToTheCommentList() throws Exception {
        // Two comments let the spinner be checked at both ends: 7 clamps to 2 and 0 clamps to 1.
        controller.commentList.addAll(Arrays.asList("first", "second \"line\""));
        javax.swing.JSpinner spinner = (javax.swing.JSpinner) field(controller, "lineNumberSpinner");
        SwingUtilities.invokeAndWait(() -> spinner.setValue(7));
        assertEquals(2, spinner.getValue());
        // Double quotes inside a comment come out as &quot; in the JSON.
        assertEquals("{\"comment\":\"second &quot;line&quot;\"}", controller.getCommentsInJSON());
        SwingUtilities.invokeAndWait(() -> spinner.setValue(0));
        assertEquals(1, spinner.getValue());
        assertEquals("{\"comment\":\"first\"}", controller.getCommentsInJSON());
    }

    private static String get(String path) throws Exception {
        // Port 3080 is the controller's web port, as the port check at the end of
        // webAccessServesTheControllersJson shows.
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:3080" + path).openConnection();
        assertTrue(con.getContentType().contains("UTF-8"));
        try (java.io.InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void webAccessServesTheControllersJson() throws Exception {
        startReceiver("any");
        // "a<b" checks HTML escaping: the web output shows '<' as &#60;.
        submit("x", "alice", "Alice", 4, "a<b");
        // The checkbox starts the server; the finally block clicks it again so port 3080 is not
        // left bound for later tests.
        click("enableHttpCheckBox");
        try {
            assertTrue(log().contains("START HTTPD"));
            assertEquals(controller.getVoteCountInJSON(), get("/votes"));
            assertEquals(controller.getCommentsInJSON(), get("/comment"));
            assertEquals(controller.getMessagesInJSON(0), get("/messages"));
            assertEquals(controller.getMessageInJSON_Id(0), get("/message?id=0"));
            assertTrue(get("/message?id=0").contains("a&#60;b"));
            assertTrue(get("/").contains("/votes"));
        } finally {
            click("enableHttpCheckBox");
        }
        assertNull(field(controller, "httpserver"));
        // Binding 3080 would throw here if the server had not released it.
        new ServerSocket(3080).close(); // the port is free again
    }

    private TMBcasAddrSettingDialog openBroadcastDialog() throws Exception {
        click("broadcastMenuItem");
        // Checks isDisplayable because disposed dialogs from earlier openings can still be listed
        // among the owned windows.
        for (Window w : controller.getOwnedWindows()) {
            if (w instanceof TMBcasAddrSettingDialog && w.isDisplayable()) {
                return (TMBcasAddrSettingDialog) w;
            }
        }
        throw new AssertionError("no broadcast address dialog");
    }

    private void enterAddress(TMBcasAddrSettingDialog dialog, String address) throws Exception {
        JTextField text = (JTextField) field(dialog, "addressTextField");
        AbstractButton ok = (AbstractButton) field(dialog, "okButton");
        SwingUtilities.invokeAndWait(() -> {
            text.setText(address);
            ok.doClick();
        });
    }

    @Test
    public void broadcastAddressDialogChangesOnlyValidAddresses() throws Exception {
        controller.changeBroadcastAddress(new byte[] {-1, -1, -1, -1});
        TMBcasAddrSettingDialog dialog = openBroadcastDialog();
        assertEquals("255.255.255.255", ((JTextField) field(dialog, "addressTextField")).getText());
        for (String bad : new String[] {"1.2.3", "1.2.3.256"}) {
            enterAddress(dialog, bad);
            assertTrue(dialog.isDisplayable());
            assertArrayEquals(new byte[] {-1, -1, -1, -1}, controller.broadcastAddress);
        }
        enterAddress(dialog, "127.0.0.1");
        assertFalse(dialog.isDisplayable());
        assertArrayEquals(new byte[] {127, 0, 0, 1}, controller.broadcastAddress);
    }

    @Test
    public void helpMenuOpensHelpAndAbout() throws Exception {
        click("helpMenuItem");
        click("aboutMenuItem");
        // Counts only dialogs that are showing, so the help and about dialogs must both be open at
        // once.
        long shown = Arrays.stream(controller.getOwnedWindows())
                .filter(w -> w.isShowing() && (w instanceof TMHelpDialog || w instanceof TMAboutDialog))
                .count();
        assertEquals(2, shown);
    }

    @Test
    public void messagesDialogAddsNewRows() throws Exception {
        startReceiver("any");
        submit("x", "alice", "Alice", 1, "one");
        submit("x", "bob", "Bob", 2, "two");
        click("displayMessagesButton");
        // Clicking the button creates the dialog and its table receives both earlier messages
        // together.
        TMMessages dialog = (TMMessages) field(controller, "messageDialog");
        JTable table = (JTable) field(dialog, "messageTable");
        assertEquals(2, table.getRowCount());
        assertEquals("Bob", table.getValueAt(1, 1));

        submit("x", "carol", "Carol", 3, "three");
        // updateTable adds only Carol's new row rather than repeating the first two, giving three
        // rows.
        SwingUtilities.invokeAndWait(() -> dialog.updateTable());
        assertEquals(3, table.getRowCount());
        assertEquals("three", table.getValueAt(2, 2));
    }

    @Test
    public void settingsComeBackInANewController() throws Exception {
        ((JTextField) field(controller, "passcodeTextField")).setText("pass1");
        // Channel C has index 2, which the new controller must restore.
        click("channelCRadioButton");
        controller.savePreferences();

        TMController next = newController();
        try {
            assertEquals("pass1", ((JTextField) field(next, "passcodeTextField")).getText());
            assertEquals(2, field(next, "serverChannel"));
            assertTrue(((AbstractButton) field(next, "channelCRadioButton")).isSelected());
            assertArrayEquals(new byte[] {127, 0, 0, 1}, next.broadcastAddress);
        } finally {
            SwingUtilities.invokeAndWait(() -> next.dispose());
        }
    }
}
