/*
 * Stand-in for the students' program, which this project does not hold:
 * it sends one piece of feedback to a running controller, so that the
 * controller can be tried on one machine.
 *
 *   java stubs/TMSender.java PASSCODE USERID NICKNAME CHOICE MESSAGE [CHANNEL]
 *
 * CHANNEL is 0, 1 or 2 for A, B or C (default 0). It waits for one of the
 * controller's broadcasts on UDP port 3100 + channel, prints the teacher's
 * comment, rebuilds the RSA public key that follows it, then sends the
 * feedback by TCP to the broadcaster's address on port 3100 + channel and
 * prints the controller's reply.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class TMSender {
    private static final int PORT = 3100;

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/TMSender.java PASSCODE USERID NICKNAME CHOICE MESSAGE [CHANNEL]");
            System.exit(2);
        }
        int port = PORT + (args.length > 5 ? Integer.parseInt(args[5]) : 0);

        // one broadcast: comment, then the key's modulus and exponent, each after its length byte
        byte[] buf = new byte[1024];
        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
        DatagramSocket dsock = new DatagramSocket(port);
        dsock.receive(pkt);
        dsock.close();
        InetAddress controller = pkt.getAddress();
        int bp = 0;
        int len = buf[bp++] & 0xff;
        System.out.println("comment: " + new String(buf, bp, len, "UTF-8"));
        bp += len;
        len = buf[bp++] & 0xff;
        BigInteger modulus = new BigInteger(Arrays.copyOfRange(buf, bp, bp + len));
        bp += len;
        len = buf[bp++] & 0xff;
        BigInteger exponent = new BigInteger(Arrays.copyOfRange(buf, bp, bp + len));
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, exponent));

        Socket sock = new Socket(controller, port);
        Writer out = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
        out.write("passcode=" + encrypt(key, args[0]) + "\n");
        out.write("userid=" + encrypt(key, args[1]) + "\n");
        out.write("hostname=" + encrypt(key, InetAddress.getLocalHost().getHostName()) + "\n");
        out.write("nickname=" + args[2] + "\n");
        out.write("choice=" + args[3] + "\n");
        out.write("message=" + args[4] + "\n");
        out.flush();
        sock.shutdownOutput();
        BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
        System.out.println(in.readLine());
        sock.close();
    }

    // RSA-encrypted text as hex digits, the form TMReceiver.decodeHexByte reads
    private static String encrypt(PublicKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
