// 替身：12306（kyfw.12306.cn）的图片验证码服务器。真正的服务器无处可取，这个小程序在本机回环地址上以 HTTPS 做同样的事：
// getPassCodeNew 出一张新图（上方 30 像素的提示条，下方 2 行 4 列共 8 张小图，与提示条同色的小图就是答案），
// checkRandCodeAnsyn 核对点中的小图。答案按会话（JSESSIONID）保存，每张图只核对一次。它不编进应用。
// 手动启动：java stubs/kyfw/PasscodeServer.java <keystore.p12> <密码> [端口，默认 443]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PasscodeServer {

	static final int WIDTH = 293, HEIGHT = 190, BAND = 30, COLS = 4, ROWS = 2;
	static final Color[] COLORS = { new Color(0xD03030), new Color(0x30A040), new Color(0x3050D0), new Color(0xE0B020) };

	private final Map<String, Set<Integer>> mAnswers = new ConcurrentHashMap<String, Set<Integer>>();
	private final Random mRandom = new SecureRandom();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		PasscodeServer passcode = new PasscodeServer();
		server.createContext("/otn/passcodeNew/getPassCodeNew", passcode::picture);
		server.createContext("/otn/passcodeNew/checkRandCodeAnsyn", passcode::check);
		server.start();
		System.out.println("listening on " + port);
	}

	void picture(HttpExchange exchange) throws IOException {
		String session = session(exchange);
		Color prompt = COLORS[mRandom.nextInt(COLORS.length)];
		Set<Integer> answer = new TreeSet<Integer>();
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(prompt);
		g.fillRect(0, 0, WIDTH, BAND);
		int right = mRandom.nextInt(COLS * ROWS);
		for (int tile = 0; tile < COLS * ROWS; tile++) {
			Color color = tile == right ? prompt : COLORS[mRandom.nextInt(COLORS.length)];
			if (color.equals(prompt))
				answer.add(tile);
			int[] box = box(tile);
			g.setColor(color);
			g.fillRect(box[0] + 3, box[1] + 3, box[2] - box[0] - 6, box[3] - box[1] - 6);
		}
		g.dispose();
		mAnswers.put(session, answer);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
		send(exchange, "image/png", png.toByteArray());
	}

	void check(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String randCode = "";
		for (String pair : body.split("&")) {
			if (pair.startsWith("randCode="))
				randCode = URLDecoder.decode(pair.substring(9), StandardCharsets.UTF_8);
		}
		Set<Integer> answer = mAnswers.remove(session(exchange));
		String json;
		if (answer == null) {
			json = "{\"status\":false,\"messages\":[\"验证码已失效，请重新获取\"]}";
		} else if (hits(randCode).equals(answer)) {
			json = "{\"status\":true,\"data\":{\"result\":\"1\",\"msg\":\"randCodeRight\"}}";
		} else {
			json = "{\"status\":true,\"data\":{\"result\":\"0\",\"msg\":\"randCodeError\"}}";
		}
		send(exchange, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	/** 点的坐标以图片为准，y 从提示条下沿量起；返回点中的小图，点在小图之外记作 -1 */
	static Set<Integer> hits(String randCode) {
		Set<Integer> tiles = new TreeSet<Integer>();
		String[] numbers = randCode.isEmpty() ? new String[0] : randCode.split(",");
		for (int i = 0; i + 1 < numbers.length; i += 2) {
			int x = Integer.parseInt(numbers[i].trim());
			int y = Integer.parseInt(numbers[i + 1].trim()) + BAND;
			int hit = -1;
			for (int tile = 0; tile < COLS * ROWS; tile++) {
				int[] box = box(tile);
				if (x >= box[0] && x < box[2] && y >= box[1] && y < box[3])
					hit = tile;
			}
			tiles.add(hit);
		}
		return tiles;
	}

	/** 小图在整张图上的 left, top, right, bottom */
	static int[] box(int tile) {
		int col = tile % COLS, row = tile / COLS;
		int h = (HEIGHT - BAND) / ROWS;
		return new int[] { col * WIDTH / COLS, BAND + row * h, (col + 1) * WIDTH / COLS, BAND + (row + 1) * h };
	}

	private String session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				part = part.trim();
				if (part.startsWith("JSESSIONID="))
					return part.substring(11);
			}
		}
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
