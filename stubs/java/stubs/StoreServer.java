package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the store's servers (catalog.example, updates.example,
 * preview.music-preview.example), which can't be had here. stubs/hosts maps those names to
 * 127.0.0.1, where this listens on port 80. It answers the store's requests from a catalogue
 * file in the preload.xml format, and serves the files that its answers name: previews (a
 * generated tone), album art (a plain placeholder image), purchased track files (.g3n) and the
 * update APK. Purchases and subscribing are billing: they fail unless a test has called
 * setPaid(true).
 */
public class StoreServer {

	/** One track of the catalogue, with the album that holds it. */
	static class Track {
		final Map<String, String> fields = new HashMap<String, String>();
		String albumId, albumName;

		String get(String name) {
			String value = fields.get(name);
			return value == null ? "" : value;
		}
	}

	private final List<Track> tracks = new ArrayList<Track>();
	private final Map<String, Integer> purchasesByArtist = new HashMap<String, Integer>();
	private final Set<String> purchased = new HashSet<String>();
	private volatile boolean paid = false;
	private volatile boolean subscribed = false;
	private String updateVersion;
	private File updateApk;
	private HttpServer server;
	private ExecutorService executor;

	public StoreServer(File catalogue) throws Exception {
		Element reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(catalogue).getDocumentElement();
		NodeList albums = reply.getElementsByTagName("Album");
		for (int i = 0; i < albums.getLength(); i++) {
			Element album = (Element) albums.item(i);
			NodeList trackElements = album.getElementsByTagName("Track");
			for (int j = 0; j < trackElements.getLength(); j++) {
				Element element = (Element) trackElements.item(j);
				Track track = new Track();
				track.albumId = album.getAttribute("id");
				track.albumName = album.getAttribute("name");
				track.fields.put("ID", element.getAttribute("ID"));
				for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element) {
						track.fields.put(child.getNodeName(), child.getTextContent().trim());
					}
				}
				tracks.add(track);
			}
		}
	}

	/** Billing: only a test's own call sets the account paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** The update service offers apk as version to any older version that asks. */
	public void setUpdate(String version, File apk) {
		this.updateVersion = version;
		this.updateApk = apk;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		// the IDRing that names a preview (/<IDRing>.mp3) or a track file (/files/<IDRing>.g3n)
		String name = path.substring(path.lastIndexOf('/') + 1, Math.max(path.lastIndexOf('/') + 1, path.length() - 4));
		Track track = findTrack("IDRing", name);
		try {
			if (path.equals("/api/request.php")) {
				send(exchange, "text/xml", api(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/auto/download/service.php")) {
				boolean newer = updateVersion != null && compareVersions(query.get("ver"), updateVersion) < 0;
				String body = newer ? "http://updates.example/auto/download/" + updateApk.getName() : "";
				send(exchange, "text/plain", body.getBytes(StandardCharsets.UTF_8));
			} else if (updateApk != null && path.equals("/auto/download/" + updateApk.getName())) {
				send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(updateApk.toPath()));
			} else if (path.startsWith("/art/") && path.endsWith(".png")) {
				// image/x-png: for image/png the JVM's URLConnection.getContent gives an image producer,
				// where the phone gives the stream that NetUtils reads
				send(exchange, "image/x-png", albumArt(path.substring(5, path.length() - 4)));
			} else if (path.equals("/files/" + name + ".g3n") && purchased.contains(name)) {
				send(exchange, "application/octet-stream", encodeG3n(tone(track, Integer.parseInt(track.get("FileSize")))));
			} else if (path.endsWith(".mp3") && track != null) {
				send(exchange, "audio/x-wav", tone(track, 16044));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private String api(Map<String, String> query) {
		String task = query.get("TASK"), act = query.get("ACT");
		int start = query.containsKey("START") ? Integer.parseInt(query.get("START")) : 1;
		int limit = query.containsKey("LIMIT") ? Integer.parseInt(query.get("LIMIT")) : 20;
		if ("CATALOG".equals(task)) {
			if ("NEW".equals(act) || "TOP".equals(act) || "ARTIST".equals(act)) {
				StringBuilder reply = new StringBuilder();
				for (String artist : page(artists(act), start, limit)) {
					reply.append(element("Artist", artist));
				}
				return "<reply>" + reply + "</reply>";
			} else if ("ALBUM".equals(act)) {
				Map<String, Track> albums = new LinkedHashMap<String, Track>();
				for (Track track : tracks) {
					if (track.get("Artist").equals(query.get("ARTIST")) && !albums.containsKey(track.albumId)) {
						albums.put(track.albumId, track);
					}
				}
				StringBuilder reply = new StringBuilder();
				for (Track track : page(new ArrayList<Track>(albums.values()), start, limit)) {
					reply.append("<Album>").append(element("AlbumID", track.albumId)).append(element("Name", track.albumName))
							.append(element("AlbumArt", track.get("AlbumArt"))).append(element("Genre", track.get("Genre")))
							.append(element("Year", track.get("Year"))).append("</Album>");
				}
				return "<reply>" + reply + "</reply>";
			} else if ("TRACK".equals(act) || "SEARCH".equals(act)) {
				List<Track> found = new ArrayList<Track>();
				String filter = String.valueOf(query.get("FILTER")).toLowerCase();
				for (Track track : tracks) {
					if ("TRACK".equals(act) ? track.albumId.equals(query.get("ALBUMID"))
							: (track.get("Song") + "\n" + track.get("Artist") + "\n" + track.albumName).toLowerCase().contains(filter)) {
						found.add(track);
					}
				}
				StringBuilder reply = new StringBuilder();
				for (Track track : page(found, start, limit)) {
					reply.append("<Track ID=\"").append(escape(track.get("ID"))).append("\">");
					for (String name : new String[] { "IDRing", "Song", "Artist" }) {
						reply.append(element(name, track.get(name)));
					}
					reply.append(element("Album", track.albumName));
					for (String name : new String[] { "Year", "Genre", "Publisher", "FileSize", "Preview", "AlbumArt" }) {
						reply.append(element(name, track.get(name)));
					}
					reply.append("</Track>");
				}
				return "<reply>" + reply + "</reply>";
			} else if ("INFO".equals(act)) {
				Track track = findTrack("ID", query.get("TRACKID"));
				if (track == null) {
					return "<reply/>";
				}
				return "<reply>" + element("track_id", track.get("ID")) + element("track_name", track.get("Song"))
						+ element("artist", track.get("Artist")) + element("idring", track.get("IDRing"))
						+ element("album_name", track.albumName) + element("album_id", track.albumId)
						+ element("preview", track.get("Preview")) + element("album_art", track.get("AlbumArt"))
						+ element("content_type", "audio") + element("year", track.get("Year"))
						+ element("genre", track.get("Genre")) + element("composer", track.get("Composer"))
						+ element("label", track.get("Label")) + element("publisher", track.get("Publisher")) + "</reply>";
			}
		} else if ("BUY".equals(task)) {
			Track track = findTrack("IDRing", query.get("IDRING"));
			if (track == null) {
				return response("1", "Song not found", "");
			} else if (!paid) {
				return response("1", "Purchase failed: your balance is not enough.", "");
			}
			synchronized (this) {
				purchased.add(track.get("IDRing"));
				Integer count = purchasesByArtist.get(track.get("Artist"));
				purchasesByArtist.put(track.get("Artist"), count == null ? 1 : count + 1);
			}
			String uri = "6".equals(query.get("CID")) ? "" : "http://catalog.example/files/" + track.get("IDRing") + ".g3n";
			return response("0", "Thank you for your purchase of " + track.get("Song") + ".", uri);
		} else if ("MYACCOUNT".equals(task)) {
			if ("INFO".equals(act)) {
				return subscribed ? response("0", "Subscription active", "") : response("1", "Not subscribed", "");
			} else if ("SUBSCRIBE".equals(act)) {
				if (!paid) {
					return response("1", "Subscription failed: your balance is not enough.", "");
				}
				subscribed = true;
				return response("0", "Subscribed", "");
			} else if ("UNSUBSCRIBE".equals(act)) {
				subscribed = false;
				return response("0", "Unsubscribed", "");
			} else if ("REMOVE".equals(act)) {
				return response("0", "Song removed from your subscription", "");
			}
		}
		return response("1", "Unknown request", "");
	}

	/** Artist names, in catalogue order for ARTIST, newest album first for NEW, most bought first for TOP. */
	private synchronized List<String> artists(String act) {
		final Map<String, Integer> newest = new LinkedHashMap<String, Integer>();
		for (Track track : tracks) {
			Integer year = newest.get(track.get("Artist"));
			int trackYear = track.get("Year").isEmpty() ? 0 : Integer.parseInt(track.get("Year"));
			newest.put(track.get("Artist"), year == null ? trackYear : Math.max(year, trackYear));
		}
		List<String> artists = new ArrayList<String>(newest.keySet());
		if ("NEW".equals(act)) {
			artists.sort(Comparator.comparing((String artist) -> newest.get(artist)).reversed());
		} else if ("TOP".equals(act)) {
			artists.sort(Comparator.comparing((String artist) -> purchasesByArtist.getOrDefault(artist, 0)).reversed());
		}
		return artists;
	}

	private Track findTrack(String field, String value) {
		for (Track track : tracks) {
			if (track.get(field).equals(value)) {
				return track;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> items, int start, int limit) {
		int from = Math.min(Math.max(start - 1, 0), items.size());
		return items.subList(from, Math.min(from + limit, items.size()));
	}

	/** Negative when version a is older than version b. */
	static int compareVersions(String a, String b) {
		String[] x = String.valueOf(a).split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	/** A WAV file of the given size: 8 kHz, 8-bit mono, a square tone whose pitch follows the track. */
	static byte[] tone(Track track, int size) {
		size = Math.max(size, 44);
		byte[] wav = new byte[size];
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(size - 44);
		int period = 8 + Math.abs(track.get("IDRing").hashCode() % 24);
		for (int i = 44; i < size; i++) {
			wav[i] = (byte) ((i / period) % 2 == 0 ? 0xa0 : 0x60);
		}
		return wav;
	}

	/** Encodes a file in the .g3n format that the player decodes. */
	static byte[] encodeG3n(byte[] plain) {
		byte[] encoded = new byte[plain.length];
		for (int i = 0; i < plain.length; i++) {
			encoded[i] = (byte) ((plain[i] ^ ~(1612 >> i)) + 88);
		}
		return encoded;
	}

	/** A plain square in a colour that follows the album id, spread so that neighbouring ids differ. */
	private static byte[] albumArt(String albumId) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor(Math.floorMod(albumId.hashCode() * 67, 360) / 360f, 0.6f, 0.7f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static String response(String status, String desc, String uri) {
		return "<reply>" + element("status", status) + element("desc", desc) + element("uri", uri) + "</reply>";
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + escape(value) + "</" + name + ">";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
