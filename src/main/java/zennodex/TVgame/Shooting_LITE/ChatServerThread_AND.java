/*
 * Runs a one-client TCP server on a background thread. It binds the fixed port, accepts
 * connections in a loop and hands each one to a Client thread. While that thread is alive, new
 * connections are refused. Status goes to the UI through the Handler as what=0 messages whose obj
 * is a String: "server_socket_error" if the port cannot be bound, and "end" on disconnect.
 * server_write sends outgoing text through the active Client. close() shuts both sockets, which
 * makes the blocking accept() throw and ends the loop.
 */
package zennodex.TVgame.Shooting_LITE;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;

public class ChatServerThread_AND  extends Thread
{
	/**
	 * Static, so every instance shares it, and close() on any instance clears it for all of them.
	 */
	public static ServerSocket server_socket = null;
	public Socket client_socket = null;
	public static int server_port = 9333; // 클라이언트 접속 Port
	public Timer timer;	
	public Client Client;
	public Handler mHandler;
	public String message;

	public ChatServerThread_AND(Handler hander)   // Handler
	{
		mHandler=hander;
	}

	

	public void close()   // 소켓 종료
	{
		try {
			if (client_socket != null) {
				client_socket.close();
				client_socket = null;
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
		try {
			if (server_socket != null) {
				server_socket .close();
				server_socket = null;
			}
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public void UiByDisconnect()   // 비접속처리
	{			
		message = "end";
		Message msg = new Message();
		msg.obj = message;
		msg.what = 0;						
		mHandler.sendMessage(msg);
	}
	
	public void run()
	{	
		try {     
			server_socket = new ServerSocket(server_port);         
			Log.i("test","ok@@@@@@@@@@@");
			} catch (IOException Serversocket_error) {					
				Log.i("test","error@@@@@@@@@@@");
				server_socket = null;			
				message = "server_socket_error";
				Message msg = new Message();
				msg.obj = message;
				msg.what = 0;						
				mHandler.sendMessage(msg);
				Serversocket_error.printStackTrace();
				return;     
				}
		try 
		{        
			while (true)
			{	
				client_socket = server_socket.accept();			             								
				// Only one client at a time: an extra connection is closed at once while the
				// current Client thread still runs.
				if (Client!= null && Client.isAlive())
				{					
					client_socket.close();
				}
				else 
				{	
					Client = null;	
					Client = new Client(client_socket,mHandler);					
					Client.start();
				}
			}
		  
		} 
		catch (IOException e) 
		{
			try {
				if (client_socket != null) {
					client_socket.close();					
					// Drops queued what=0 messages so the UI gets "end" rather than stale client
					// text.
					mHandler.removeMessages(0);   
					UiByDisconnect();
				}
				} catch (IOException e2) {
					UiByDisconnect();
					e2.printStackTrace();
					}
			}
		}
				
	public void server_write( String SendMsg )  // 데이터 전송
	{
		 try {
				if (Client != null)
				{
					Client.sendMessage(SendMsg);
				}
				} catch (IOException e) {						
					try {
					          client_socket.close();
						   UiByDisconnect();
					} catch (IOException e1) {
						UiByDisconnect();
						e1.printStackTrace();
					}
				}	
	}						
}
