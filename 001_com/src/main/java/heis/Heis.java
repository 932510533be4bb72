/*
 * Starts a local Tyrus websocket server on the first free port from the command line, or from 5000
 * to 5004 by default. It then blocks until the shared stop flag is cleared and stops the server on
 * the way out. openSocket probes each port before openWebSocket binds it, so the probe must
 * release the port first.
 */
package heis;

import com.pelnovia.heis.server.ServerEndpoint;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.glassfish.tyrus.server.Server;

public class Heis {

    /**
     * Volatile so that a setUygulamaDurumFlag call from another thread is seen by the wait loop in
     * main.
     */
    private static volatile boolean uygulamaDurumFlag = true;
    public static void main(String[] args) {

        if (args != null && args.length > 0) {
            System.out.println("args : " + args[0]);
        }

        if (args == null || args.length == 0) {
            args = new String[5];
            args[0] = "5000";
            args[1] = "5001";
            args[2] = "5002";
            args[3] = "5003";
            args[4] = "5004";
        }

        Server server = null;
        int[] portArr = null;
        try {

            boolean portFlag = false;
            if (args != null && args.length > 0) {
                portArr = new int[args.length];
                // start the websocket server on the first port that can be bound
                for (int i = 0; i < args.length; i++) {
                    // A non-numeric port throws NumberFormatException, which the outer catch
                    // prints.
                    portArr[i] = Integer.parseInt(args[i]);
                    // Example: if 5000 is taken, the probe returns false; on 5001 it times out
                    // after one second and returns true, so the server starts on 5001 and the loop
                    // stops.
                    portFlag = Heis.openSocket(portArr[i]);
                    if (portFlag) {
                        server = Heis.openWebSocket(portArr[i]);                        
                        server.start();
                        break;
                    }
                }
            }
            // keep running until the application is closed
            while (portFlag && Heis.isUygulamaDurumFlag()) {}
            if (!portFlag) {
                System.out.println("Websocket portu acilamad\u0131...");
            }
            if (!Heis.isUygulamaDurumFlag()) {
                System.out.println("Uygulama kullanici tarafindan kapatildi...");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	// Runs after the wait ends or any exception, and stops only a server that was actually
        	// created.
        	if (server != null) {            
        		server.stop();
        	}
        }
    }

    // checks whether the port can be bound
    public static boolean openSocket(int port) throws IOException {
        // Returns true when the port could be bound and false only on BindException. Any other
        // IOException reaches the caller. The probe socket is closed on each path.
        ServerSocket serverSocket = null;
        Socket clientSocket = null;
        try {
            serverSocket = new ServerSocket(port);
            // Without this timeout, accept would block until a client connected.
            serverSocket.setSoTimeout(1000);
            clientSocket = serverSocket.accept();
            clientSocket.close();
            serverSocket.close();
            return true;

        } catch (SocketTimeoutException ste) {

            if (serverSocket != null) {
                serverSocket.close();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
            // A timeout still means the bind succeeded, so the port counts as free.
            return true;

        } catch (BindException be) {

            if (serverSocket != null) {
                serverSocket.close();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }

            return false;
        }
    }

    public static Server openWebSocket(int port) {

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("org.glassfish.tyrus.incomingBufferSize", 17000000);
        // Binds to the loopback address only and serves ServerEndpoint under the /ws path.
        return new Server("127.0.0.1", port, "/ws", properties, ServerEndpoint.class);
    }

	public static boolean isUygulamaDurumFlag() {
		return uygulamaDurumFlag;
	}

	public static void setUygulamaDurumFlag(boolean uygulamaDurumFlag) {
		Heis.uygulamaDurumFlag = uygulamaDurumFlag;
	}    


}
