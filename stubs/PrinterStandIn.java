/*
 * Stand-in for a network receipt printer (a device), for trying the library without one.
 * It listens on 127.0.0.1:PORT, takes one connection after another, and appends every byte that
 * it receives to FILE until the client closes. It runs until it is killed.
 *
 * Run: java stubs/PrinterStandIn.java PORT FILE
 */
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PrinterStandIn {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Printer stand-in on 127.0.0.1:" + port + ", writing to " + args[1]);
            while (true) {
                try (Socket client = server.accept();
                     InputStream in = client.getInputStream();
                     OutputStream out = new FileOutputStream(args[1], true)) {
                    in.transferTo(out);
                }
            }
        }
    }
}
