/*
 * Stand-in for the licence-activation server that a lorvoriaLicenses entry's activationURL names (the editor's side
 * is java2/license/ActivateLicense), which no registry serves: an HTTP server on loopback that refuses every
 * activation. It answers each GET with a page holding an ERRORCODE other than 0 and an ERRORDESC, and never a KEY.
 * It reads the request on a plain socket, as the editor's query holds characters ('{', '|') that
 * com.sun.net.httpserver refuses.
 */
package com.lorvoria.editlive.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ActivationServer {

	public static final String ERROR_CODE = "7";
	public static final String ERROR_DESCRIPTION = "This server activates no licence";

	private ServerSocket server;
	private List queries = new ArrayList();

	/**
	 * Starts the server on 127.0.0.1 at the port (0 picks a free one).
	 */
	public ActivationServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread("ActivationServer") {
			public void run() {
				try {
					while (true) {
						answer(server.accept());
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		// "GET /activate?AccountID=...&Version=... HTTP/1.1", then headers up to a blank line.
		String request = in.readLine();
		for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
		}
		String target = request == null ? "" : request.split(" ")[1];
		String query = target.indexOf('?') >= 0 ? target.substring(target.indexOf('?') + 1) : "";
		synchronized (queries) {
			queries.add(query);
		}
		System.out.println("Activation refused: " + query);
		byte[] page = ("<HTML><BODY><FORM>\n"
			+ "<INPUT TYPE=\"hidden\" NAME=\"ERRORCODE\" VALUE=\"" + ERROR_CODE + "\">\n"
			+ "<INPUT TYPE=\"hidden\" NAME=\"ERRORDESC\" VALUE=\"" + ERROR_DESCRIPTION + "\">\n"
			+ "</FORM></BODY></HTML>\n").getBytes("ISO-8859-1");
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=ISO-8859-1\r\nContent-Length: " + page.length
			+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(page);
		socket.close();
	}

	/**
	 * The URL for a licence's activationURL.
	 */
	public String getActivationUrl() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/activate";
	}

	/**
	 * The raw query of each request so far.
	 */
	public List getQueries() {
		synchronized (queries) {
			return new ArrayList(queries);
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	/**
	 * Starts the server by hand: [port], by default 18082.
	 */
	public static void main(String[] args) throws Exception {
		ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 18082);
		System.out.println("Activation URL: " + server.getActivationUrl());
		Thread.sleep(Long.MAX_VALUE);
	}
}
