package zennodex.TVgame.Shooting_LITE;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

 class Client extends Thread {	
	public Socket socket;
	BufferedReader in = null;
	PrintWriter out = null;				
	public Handler mhandler;
	public String policyFile = "<?xml version='1.0'?><!DOCTYPE cross-domain-policy SYSTEM '/xml/dtds/cross-domain-policy.dtd'><cross-domain-policy><allow-access-from domain='*' to-ports='9333' /></cross-domain-policy>";
	Client (Socket socket_value, Handler handler)   // Handler
	{		    					 			 					    
		socket = socket_value;	
		mhandler = handler;
	}
	public void Client_UiByDisConnected()   // 비접속처리
	{			
		String message = "end";
		Message msg = new Message();
		msg.obj = message;
		msg.what = 0;						
		mhandler.sendMessage(msg);
	}						

	public void run()   // 스레드 처리
	{

		char[] buffer = new char[1024];
		int size = 0;
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));		
			try {

				while(true)
				{
					size = in.read(buffer);
					System.out.println("size:"+size);
					System.out.println("buffer:"+new String(buffer));
					if (size > 0)
					{
						final String message = new String(buffer,0,size);
						System.out.println("$$$$$message:"+message);
						Arrays.fill(buffer, '\u0000');
						Message msg = new Message();
						msg.obj = message;
						msg.what = 0;						
						mhandler.sendMessage(msg);
						if(message.matches("(?i).*<policy-file-request/>.*"))
						{
							PolicySendMessage(policyFile);
						}
					}
					else
					{
						throw new IOException();
					}
				}
			  
			} 
			catch (IOException e) 
			{		
				socket.close();		
				socket = null;			
				Client_UiByDisConnected();
			  } 
		} catch (IOException e1) {
			try {
				socket.close();		
				socket = null;			
				Client_UiByDisConnected();
			} catch (IOException e) {
				Client_UiByDisConnected();
				e.printStackTrace();
			}
		}
	  }

	    public void PolicySendMessage ( String message ) {
	        out.write(message);
	 
			out.write(0);

			out.flush();	        
	        out.close();
	    }
	  
		public void sendMessage ( String message ) throws IOException {  // 데이터 전송
			if( socket != null && out != null ){							
				out.write(message );  // 버퍼에 데이터 담기
				out.flush();
				if (out.checkError()) {
					throw new IOException();
				}

			}
			
		}	
		

		
	}
