/*
 * Stand-in for the customer's image-upload script that the settings name in
 * mediaSettings.images.httpImageUpload.href (the editor's side is java2/http/HttpFileUploader), which no registry
 * serves: an HTTP server on loopback (com.sun.net.httpserver) that stores the multipart part "image" of a POST to
 * /upload in a folder and answers the stored file's URL, and serves the stored files under /images/.
 */
package com.lorvoria.editlive.servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ImageUploadServer {

	private HttpServer server;
	private File folder;

	/**
	 * Starts the server on 127.0.0.1 at the port (0 picks a free one), storing into the folder.
	 */
	public ImageUploadServer(File folder, int port) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/upload", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				upload(exchange);
			}
		});
		server.createContext("/images/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/**
	 * The URL for mediaSettings.images.httpImageUpload.href.
	 */
	public String getUploadUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
	}

	/**
	 * The URL the stored files are served under, ending in "/".
	 */
	public String getImagesUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/images/";
	}

	public void stop() {
		server.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
		if (!exchange.getRequestMethod().equals("POST") || boundaryAt < 0) {
			answer(exchange, 400, "A multipart POST with the part \"image\" is expected.");
			return;
		}
		String boundary = "--" + type.substring(boundaryAt + 9).replaceAll("\"", "");
		// ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged.
		String body = new String(read(exchange.getRequestBody()), "ISO-8859-1");
		String[] parts = body.split(java.util.regex.Pattern.quote(boundary));
		for (int i = 1; i < parts.length; i++) {
			int headersEnd = parts[i].indexOf("\r\n\r\n");
			if (headersEnd < 0) {
				continue;
			}
			String headers = parts[i].substring(0, headersEnd);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (headers.indexOf("name=\"image\"") < 0 || !name.find()) {
				continue;
			}
			String fileName = new File(name.group(1).replace('\\', '/')).getName();
			// The part's content ends with the CRLF before the next boundary.
			String content = parts[i].substring(headersEnd + 4, parts[i].length() - 2);
			OutputStream out = new FileOutputStream(new File(folder, fileName));
			out.write(content.getBytes("ISO-8859-1"));
			out.close();
			System.out.println("Stored " + fileName + " (" + content.length() + " bytes)");
			answer(exchange, 200, getImagesUrl() + URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20"));
			return;
		}
		answer(exchange, 400, "The part \"image\" is missing.");
	}

	private void serve(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		File file = new File(folder, new File(name).getName());
		if (!file.isFile()) {
			answer(exchange, 404, "Not found.");
			return;
		}
		InputStream in = new FileInputStream(file);
		byte[] data = read(in);
		in.close();
		String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		exchange.sendResponseHeaders(200, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			data.write(buffer, 0, n);
		}
		return data.toByteArray();
	}

	/**
	 * Starts the server by hand: [folder [port]], by default target/uploads and 18081.
	 */
	public static void main(String[] args) throws IOException {
		ImageUploadServer server = new ImageUploadServer(
			new File(args.length > 0 ? args[0] : "target/uploads"), args.length > 1 ? Integer.parseInt(args[1]) : 18081);
		System.out.println("Upload URL: " + server.getUploadUrl());
		System.out.println("Images URL: " + server.getImagesUrl());
	}
}
