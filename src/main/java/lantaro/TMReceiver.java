/*
 * Runs a TCP server on a background thread that takes one feedback submission per connection as
 * key=value lines, checks an RSA-encrypted passcode, and keeps each accepted submission in a
 * shared list. Callers start it with startReceiver and stop it with terminateReceiver, which sets
 * a volatile flag that the thread checks each time its 10 ms accept timeout expires. The list is
 * read back as tab-separated log lines, JSON strings or rows of strings, and getNewMessages keeps
 * a cursor so each call returns only entries added since the previous one. Each accepted
 * submission is also handed to the controller through appendLog and votedTo.
 */
package lantaro;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class TMReceiver {
    private TMController controller;

    /**
     * Created and bound by each new receiver thread and closed by that thread when it stops, so
     * the field is replaced on every restart.
     */
    private ServerSocket serverSock;
    private int serverPort;
    private final int BUFFSIZE = 8192;

    /**
     * Stored trimmed; an empty value, "any" in any letter case, or "*" makes every sender pass the
     * passcode check.
     */
    private String myPasscode;

    /**
     * One accepted submission; its time is set in the constructor, which the receiver thread calls
     * only after the sender's input has ended.
     */
    public class FeedbackMessage {
        public Date time;
          // time when the message was received.

        public int choice;
          // the no. of the pull-down menu at the sender's.

        public String message;
          // Text message written in the message box at the sender's.
          
        public String error;
          // Error message;
        
        public String nickname;
          // Nickname for the sender
        
        public String userid;
          // Userid for the sender
        
        public String hostname;
          // Hostname for the sender
        
        FeedbackMessage(
                String host, String uid, String handle,
                int c, String msg, String err)
        {
            choice   = c;
            message  = msg;
            error    = err;
            userid   = uid;
            nickname = handle;
            hostname = host;
            time     = new Date();
        }
    }
    
    /**
     * Entries are only ever appended in this class, never removed, so an index keeps pointing at
     * the same message; the receiver thread appends while other callers read.
     */
    private List<FeedbackMessage> clientMessages;
      // a List of Objects each of which includes feedback information.
    ReceiverThread receiver;
      // receiver thread

    private volatile boolean receiverIsTerminating;
    /**
     * Index of the first entry getNewMessages has not yet returned.
     */
    private int     lastReadPosition;
    
    TMReceiver(TMController parent, int port) {
        controller   = parent;
        serverPort   = port;
        myPasscode   = "";
        clientMessages = Collections.synchronizedList(new ArrayList<FeedbackMessage>());
        receiver = null;
          // Receiver Thread not created at construction stage.
        receiverIsTerminating  = false;

        lastReadPosition       = 0 ;
    }

    /**
     * @param i number specifying the message index.
     * @param privacyMode boolean value specifying the log privacy mode.
     * @return message as String
     */
    public String messageAt(int i, boolean privacyMode) {
        if(i>=0 && i<clientMessages.size()) {
            FeedbackMessage fm = clientMessages.get(i);
            StringBuilder strBuf = new StringBuilder("");
            SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy'/'MM'/'dd HH:mm:ss");
            strBuf.append(dateFormat.format(fm.time)+"\t");
            if( !privacyMode ) {
                strBuf.append(fm.userid + "\t");
                strBuf.append(fm.hostname + "\t");
            }
        
            strBuf.append(fm.nickname + "\t");
            strBuf.append(fm.choice + "\t");
            strBuf.append(fm.message + "\t");
            strBuf.append(fm.error + "\t");
            strBuf.append("\n");
            return(strBuf.toString());
        } else return(null);
    }  
    
    /**
     * Replaces the characters ", <, >, & and ' with decimal character references, so "a<b" becomes
     * "a&#60;b", but copies a literal <br> (b and r in either case) unchanged. When fewer than
     * three characters follow, c2 to c4 are set to c1, which can never complete the <br> test, so
     * a trailing '<' is escaped.
     */
    private static String escapeHTML(String str) {
        StringBuffer strBuf = new StringBuffer("");
        for (int i = 0 ; i < str.length() ; i++) {
            char c1 = str.charAt(i);
            char c2, c3, c4;
            if(i < str.length()-3) {
                c2 = str.charAt(i+1);
                c3 = str.charAt(i+2);
                c4 = str.charAt(i+3);
            } else
                c2 = c3 = c4 = c1;
            if(c1 == '<'&&(c2 == 'b'||c2 == 'B')&&
               (c3 == 'r'||c3 == 'R')&&c4 == '>') {
                  // <br> tags are kept as they are
                strBuf.append(c1);
                strBuf.append(c2);
                strBuf.append(c3);
                strBuf.append(c4);
                i+=3;
            } else
                if(c1 == '"' || c1 == '<' || c1 == '>' || c1 == '&' || c1 == '\'') {
                    strBuf.append("&#"+(int)c1+";");
                } else {
                    strBuf.append(c1);
                }
        }
        return(strBuf.toString());
    }

    private static String escapeJSON(String str) {
        StringBuilder strBuf = new StringBuilder(str.length());
        for (int i = 0 ; i < str.length() ; i++) {
            char c = str.charAt(i);
            if(c == '\\' || c == '"') {
                strBuf.append('\\').append(c);
            } else if(c < 0x20 || c == '\u2028' || c == '\u2029') {
                strBuf.append(String.format("\\u%04x", (int)c));
            } else {
                strBuf.append(c);
            }
        }
        return(strBuf.toString());
    }

    /**
     * Builds one JSON object with id, time, nickname, message and error; text is HTML-escaped
     * first and then JSON-escaped, so each string value holds HTML-safe text. The list lookup
     * happens before anything is appended, so an id out of range yields an empty string instead of
     * a broken object.
     */
    public String getMessageInJSON_Id(int id) {
        StringBuilder strBuf = new StringBuilder("");
        try {
            FeedbackMessage fm = clientMessages.get(id);
            strBuf.append("{");
            strBuf.append("\"id\":"    +  id + ",");
            // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy", so token 3 is the
            // HH:mm:ss part.
            String[] ds = fm.time.toString().split(" ");
            String timeStr = ds[3];
            strBuf.append("\"time\":\""     + timeStr                        + "\",");
            strBuf.append("\"nickname\":\"" + escapeJSON(escapeHTML(fm.nickname))  + "\",");
            strBuf.append("\"message\":\""  + escapeJSON(escapeHTML(fm.message)) + "\",");
            strBuf.append("\"error\":\""    + escapeJSON(escapeHTML(fm.error)) + "\"");
            strBuf.append("}");
        } catch(IndexOutOfBoundsException e) {
        }
        return(strBuf.toString());
    }

    /**
     * Returns a JSON array newest first; nmsg of zero or less means no limit. The limit counts
     * entries examined, not objects written: with nmsg 3 and the middle one of the last three
     * entries empty, the array holds two objects.
     */
    public String getMessagesInJSON(int nmsg) {
        boolean firstElement = true;
        StringBuilder strBuf = new StringBuilder("");
        int n = clientMessages.size();
        int i;
        if(nmsg <= 0) 
            nmsg = Integer.MAX_VALUE;
        strBuf.append("[");

        int cnt = 0;
        for (i = n-1; i>=0 && cnt<nmsg; i--,cnt++) {
            FeedbackMessage fm = clientMessages.get(i);
            // An entry whose message and error are both empty is left out, though it still counts
            // toward nmsg.
            if(fm.message.length()>0 || fm.error.length()>0) {
                if(firstElement)
                    firstElement = false;
                else
                    strBuf.append(",");
                strBuf.append(getMessageInJSON_Id(i));
            }
        }
        strBuf.append("]");
        return(strBuf.toString());
    }
    
    /**
     * Turns each lowercase <br> back into a newline and joins message and error with a newline
     * only when both are non-empty, otherwise returning whichever is present.
     */
    private String combineMsgAndErr(String msg, String err) {
        msg = msg.replaceAll("<br>", "\n");
        err = err.replaceAll("<br>", "\n");
        if(msg.length()>0 && err.length()>0)
            return(msg + "\n" + err);
        else if (msg.length()>0)
            return(msg);
        else
            return(err);
    }
    
    /**
     * Same selection and newest-first order as getMessagesInJSON, but each row is time, nickname
     * and combined text, with no escaping applied.
     */
    public List<List<String>> getMessages(int nmsg) {
        List<List<String>> msgList = new ArrayList<List<String>>();
        int n = clientMessages.size();
        int i;
        if(nmsg <= 0) 
            nmsg = Integer.MAX_VALUE;

        int cnt = 0;
        for (i = n-1; i>=0 && cnt<nmsg; i--,cnt++) {
            FeedbackMessage fm = clientMessages.get(i);
            if(fm.message.length()>0 || fm.error.length()>0) {
                List<String> row = new ArrayList<String>();
                String[] ds = fm.time.toString().split(" ");
                String timeStr = ds[3];
                row.add(timeStr);
                row.add(fm.nickname);
                row.add(combineMsgAndErr(fm.message, fm.error));
                msgList.add(row);
            }
        }
        return(msgList);
    }
    
    /**
     * Returns rows oldest first from the cursor up to the size read at the start; entries added
     * after that read are returned on the next call.
     */
    public List<List<String>> getNewMessages() {
        List<List<String>> msgList = new ArrayList<List<String>>();
        int n = clientMessages.size();
        int i;

        for (i = lastReadPosition; i<n; i++) {
            FeedbackMessage fm = clientMessages.get(i);
            if(fm.message.length()>0 || fm.error.length()>0) {
                List<String> row = new ArrayList<String>();
                String[] ds = fm.time.toString().split(" ");
                String timeStr = ds[3];
                row.add(timeStr);
                row.add(fm.nickname);
                row.add(combineMsgAndErr(fm.message, fm.error));
                msgList.add(row);
            }
        }
        // The cursor moves past skipped empty entries too, so they are never examined again.
        lastReadPosition = n;
        return(msgList);
    }
    public void setMyPasscode(String s) {
        myPasscode = s.trim();
    }
    
    /**
     * Takes effect only when the next receiver thread binds, that is after a stop and a new
     * startReceiver.
     */
    public void setReceiverPort(int port) {
        serverPort = port;
    }
    
    /**
     * Sets the stop flag, then polls every 200 ms until the thread clears the flag after closing
     * its socket, or the thread is no longer alive. Setting receiver to null lets startReceiver
     * create a fresh thread afterwards.
     */
    public void terminateReceiver() {
        if(receiver == null) return;
        receiverIsTerminating = true;
          // the control flag is set.
        do {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ex) { }
        } while (receiverIsTerminating && receiver.isAlive());
          // waiting for the receiver to actually terminate itself, unless it has ended already.
        receiver = null;
    }
    
    public boolean hasMessage() {
        if(clientMessages.size()>0) return(true);
        else                        return(false);
    }
    
    public void startReceiver() {
        // A running receiver is left alone, so calling this twice does not bind the port a second
        // time.
        if(receiver != null && receiver.isAlive()) return;
        // Cleared before the thread starts so a leftover stop request cannot end the new thread at
        // its first accept timeout.
        receiverIsTerminating = false; // initial value.
        receiver = new ReceiverThread();
        receiver.start();
    }
    

    /**
     * Maps one hex digit in either case to 0 to 15; any other byte gives 0.
     */
    private int byte2int(byte c) {
        int r=0;
        
        if(c>='0' && c<='9')
            r = c-'0';
        else if (c>='a' && c<='f')
            r = c -'a' + 10;
        else if (c>='A' && c<='F')
            r = c - 'A' + 10;
        return(r);
    }
    
    /**
     * Reads hex digits in pairs, high digit first, skipping spaces, so "0a ff" gives the bytes
     * 0x0A and 0xFF. A last unpaired digit writes no byte.
     */
    public byte[] decodeHexByte(String hex) {
        int d0=0, d1=0;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] bytes = hex.getBytes();
        int cnt  = 0;
        for(byte b : bytes) {
            if(b!=' ') {
                if(cnt%2==0)
                    d1 = byte2int(b);
                else {
                    d0 = byte2int(b);
                    bao.write(d1*16+d0);
                }
                cnt++;
            }
        }
        return(bao.toByteArray());
    }
    
    /**
     * Decodes the hex text, decrypts it with the controller's private key and reads the result as
     * UTF-8; any crypto or encoding failure yields "?".
     */
    public String decryptShortMessage(String hex) {
        byte[] data      = decodeHexByte(hex);
        
        Key key = controller.privateKey;
          // use private key
        byte[] decrypted = null;
        try {
            // "RSA" alone leaves mode and padding to the provider's default, so senders must
            // encrypt with matching settings.
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decrypted = cipher.doFinal(data);
        } catch (NoSuchAlgorithmException ex) {
        } catch (NoSuchPaddingException ex) {
        } catch (BadPaddingException ex) {
        } catch (InvalidKeyException ex) {
        } catch (IllegalBlockSizeException ex) {
        }
        String decryptedString;
        try {
            if(decrypted == null)
                decryptedString = "?";
            else
                decryptedString = new String( decrypted, "UTF-8" );
        } catch (UnsupportedEncodingException ex) {
            decryptedString = "?";
        }
        return(decryptedString);
    }

    public class ReceiverThread extends Thread {
        ReceiverThread() {
        }

        @Override
        public void run() {
            BufferedReader reader;
            OutputStreamWriter writer;
            
            // The lazy group stops at the first '=', so the key is non-empty and the value may be
            // empty or hold further '=': "message=a=b" gives key "message" and value "a=b".
            String regx = "^(.+?)=(.*)$";
            Pattern pat = Pattern.compile(regx);
            try {
                serverSock = new ServerSocket();
                // Address reuse lets a restarted receiver bind the same port right after the
                // previous socket closed.
                serverSock.setReuseAddress(true);
                // The 10 ms accept timeout makes accept return often, which is the only point
                // where the stop flag is checked.
                serverSock.setSoTimeout(10);
                serverSock.bind(new InetSocketAddress(serverPort));

                while(true) {
                    // Reset for each connection; status 0 means no passcode line was seen, and any
                    // status other than 200 rejects the submission.
                    int status = 0;
                    int choice = 0;
                    String passcode = "";
                    String message  = "";
                    String errmsg   = "";
                    String nickname = "";
                    String userid   = "";
                    String hostname = "";
                    Socket clientSock = null;
                    try {
                        clientSock = serverSock.accept();
                    } catch (SocketTimeoutException ste) {
                        // Closing the socket and notifying the controller come before clearing the
                        // flag, since clearing it is what ends terminateReceiver's wait.
                        if(receiverIsTerminating) {
                            serverSock.close();
                            controller.receiverTerminated();
                            receiverIsTerminating = false;
                            return;
                        } else
                            continue;
                    }
                    try {
                        reader = new BufferedReader(
                            new InputStreamReader(clientSock.getInputStream(),"utf-8"));
                        writer = new OutputStreamWriter(
                            clientSock.getOutputStream(),"utf-8");
                        String line;
                        // Lines are read until the sender ends its output, so the reply is written
                        // only after the whole submission has arrived.
                        while((line = reader.readLine())!= null) {
                            Matcher mat = pat.matcher(line);
                            if(mat.find()) {
                                String key = mat.group(1);
                                String value = mat.group(2);
                                // If several passcode lines arrive, the last one decides the
                                // status.
                                if(key.equals("passcode")) {
                                    passcode = decryptShortMessage(value);
                                    if( myPasscode.length() == 0||
                                        myPasscode.equalsIgnoreCase("any") ||
                                        myPasscode.equals("*")) {
                                        status = 200;
                                    } else if (passcode.equals(myPasscode))
                                        status = 200;
                                    else
                                        status = 300;
                                } else if(key.equals("choice")) {
                                    try {
                                        choice = Integer.valueOf(value);
                                    } catch (NumberFormatException ex) {
                                        // not a number: the choice stays 0
                                    }
                                } else if(key.equals("message")) {
                                    message = value;
                                } else if(key.equals("nickname")) {
                                    nickname = value;
                                } else if(key.equals("userid")) {
                                    // userid and hostname arrive encrypted like the passcode,
                                    // while message, nickname and errmsg arrive as plain text.
                                    userid = decryptShortMessage(value);
                                } else if(key.equals("hostname")) {
                                    hostname = decryptShortMessage(value);
                                } else if(key.equals("errmsg")) {
                                    errmsg = value;
                                }
                            }
                        }
                        // On acceptance the reply comes from the resource bundle, then the entry
                        // is stored, logged with all fields and passed to votedTo.
                        if(status == 200) {
                            writer.write(ResourceBundle.getBundle("lantaro/TMBundle").getString("MESSAGE ACCEPTED")+"\r\n");
                            FeedbackMessage fm = new FeedbackMessage(hostname, userid, nickname, choice, message, errmsg);
                            clientMessages.add(fm);
                            // The receiver thread is the only writer, so the last index is the
                            // entry just added.
                            controller.appendLog(messageAt(clientMessages.size()-1, false));
                            controller.votedTo(userid, choice);
                        } else
                            writer.write(ResourceBundle.getBundle("lantaro/TMBundle").getString("CANNOT SEND YOUR FEEDBACK")+"\r\n");
                        writer.flush();
                        // Shutting down output marks the end of the reply before the socket is
                        // closed in the finally block.
                        clientSock.shutdownOutput();
                    } catch (IOException ex) {
                        // only this client's connection failed: the receiver goes on
                        controller.appendLogWithTimestamp("#\tI/O ERROR\n");
                        Logger.getLogger(TMReceiver.class.getName()).log(Level.WARNING, null, ex);
                    } finally {
                        clientSock.close();
                    }
                }
            } catch (IOException ex) {
                // Reached when binding fails or accept fails other than by timeout; the thread
                // closes the socket, notifies the controller and clears the flag so a waiting
                // terminateReceiver returns.
                controller.appendLogWithTimestamp("#\tI/O ERROR\n");
                Logger.getLogger(TMReceiver.class.getName()).log(Level.SEVERE, null, ex);
                try {
                    serverSock.close();
                } catch (IOException ex1) {
                    controller.appendLogWithTimestamp("#\tSOCKET ERROR\n");
                } 
                controller.receiverTerminated();
                receiverIsTerminating = false;
                return;
            }
        }
    }
    
}
