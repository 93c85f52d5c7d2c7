import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Build tool: reads the manifest pack.txt and the sources it names from the folder in args[0] and
 * writes the resource pack that GameState.loadResourceIndex("res") reads into the folder in
 * args[1]: the text index "reshd" (entry count, part size, then name, size, part and offset per
 * entry, each field ending in CR LF) and the parts res0, res1, ... holding the entries back to
 * back. Every part but the last is exactly part-size bytes; an entry may run on into the next
 * part. The manifest's header explains the entry kinds.
 */
public class PackBuilder {
	static Path src;

	public static void main(String[] args) throws Exception {
		src = Path.of(args[0]);
		Path out = Path.of(args[1]);
		int partSize = 0;
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (String line : lines("pack.txt")) {
			String[] f = line.split("\\s+");
			String name = f[0];
			if (name.equals("partsize")) {
				partSize = Integer.parseInt(f[1]);
				continue;
			}
			switch (f[1]) {
			case "text" -> {
				byte[][] t = text(f[2]);
				entries.put(name, t[0]);
				entries.put(name + "chr", t[1]);
			}
			case "sine" -> entries.put(name, sine(Integer.parseInt(f[2])));
			case "bytes" -> entries.put(name, bytes(lines(f[2])));
			case "script" -> entries.put(name, script(f[2]));
			case "map" -> entries.put(name, map(f[2]));
			case "tiles" -> entries.put(name, tiles(Integer.parseInt(f[2])));
			case "shorts" -> entries.put(name, shorts(f));
			case "png" -> entries.put(name, png(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16)));
			default -> throw new IllegalArgumentException("unknown kind: " + line);
			}
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		StringBuilder index = new StringBuilder().append(entries.size()).append("\r\n").append(partSize).append("\r\n");
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			int pos = all.size();
			index.append(e.getKey()).append("\r\n").append(e.getValue().length).append("\r\n")
					.append(pos / partSize).append("\r\n").append(pos % partSize).append("\r\n");
			all.write(e.getValue());
		}
		byte[] data = all.toByteArray();
		Files.createDirectories(out);
		Files.write(out.resolve("reshd"), index.toString().getBytes(StandardCharsets.US_ASCII));
		int parts = 0;
		for (int pos = 0; pos < data.length; pos += partSize) {
			Files.write(out.resolve("res" + parts++), Arrays.copyOfRange(data, pos, Math.min(pos + partSize, data.length)));
		}
		System.out.println("PackBuilder: " + entries.size() + " entries, " + data.length + " bytes in " + parts + " parts of " + partSize);
	}

	/** The file's lines without "#" comments, trimmed, empty lines left out. */
	static List<String> lines(String file) throws IOException {
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(src.resolve(file))) {
			int hash = line.indexOf('#');
			line = (hash < 0 ? line : line.substring(0, hash)).strip();
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}

	/** Byte list: values -128..255, w:N 2 bytes little-endian, t:N 3 bytes big-endian, d:N 4 bytes little-endian, c:TEXT character codes. */
	static byte[] bytes(List<String> lines) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (String line : lines) {
			for (String tok : line.split("[\\s,]+")) {
				String value = tok.substring(tok.indexOf(':') + 1);
				if (tok.startsWith("c:")) {
					value.chars().forEach(o::write);
					continue;
				}
				long n = Long.parseLong(value);
				int size = tok.startsWith("w:") ? 2 : tok.startsWith("t:") ? 3 : tok.startsWith("d:") ? 4 : 1;
				if (size == 1 && (n < -128 || n > 255)) {
					throw new IllegalArgumentException("byte out of range: " + tok);
				}
				for (int i = 0; i < size; i++) {
					o.write((int) (n >> 8 * (tok.startsWith("t:") ? size - 1 - i : i)));
				}
			}
		}
		return o.toByteArray();
	}

	/** Script table: 2-byte count, a 2-byte absolute offset per script, then the code. A line "script" starts each script. */
	static byte[] script(String file) throws IOException {
		List<List<String>> scripts = new ArrayList<>();
		for (String line : lines(file)) {
			if (line.startsWith("script")) {
				scripts.add(new ArrayList<>());
			} else {
				scripts.get(scripts.size() - 1).add(line);
			}
		}
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		byte[] head = new byte[2 + 2 * scripts.size()];
		put16(head, 0, scripts.size());
		for (int i = 0; i < scripts.size(); i++) {
			put16(head, 2 + 2 * i, head.length + code.size());
			code.writeBytes(bytes(scripts.get(i)));
		}
		return concat(head, code.toByteArray());
	}

	/** String table "NAME" and character table "NAMEchr" from lines 'ID "TEXT"', with lines '"TEXT"' adding a new line to the last string. */
	static byte[][] text(String file) throws IOException {
		TreeMap<Integer, String> strings = new TreeMap<>();
		int id = 0;
		for (String line : Files.readAllLines(src.resolve(file), StandardCharsets.UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String text = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
			if (line.startsWith("\"")) {
				strings.merge(id, text, (a, b) -> a + "\n" + b);
			} else {
				id = Integer.parseInt(line.substring(0, line.indexOf('"')).strip());
				strings.put(id, text);
			}
		}
		int n = strings.lastKey();
		StringBuilder chars = new StringBuilder();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] head = new byte[2 * n + 4];
		put16(head, 0, n);
		for (int k = 1; k <= n; k++) {
			put16(head, 2 * k, head.length + body.size());
			for (char c : strings.getOrDefault(k, "").toCharArray()) {
				if (chars.indexOf(String.valueOf(c)) < 0) {
					chars.append(c);
				}
				body.write(chars.indexOf(String.valueOf(c)));
			}
		}
		put16(head, 2 * n + 2, head.length + body.size());
		byte[] table = new byte[2 * chars.length()];
		for (int i = 0; i < chars.length(); i++) {
			put16(table, 2 * i, chars.charAt(i));
		}
		return new byte[][] { concat(head, body.toByteArray()), table };
	}

	static byte[] sine(int n) {
		byte[] b = new byte[2 * n];
		for (int i = 0; i < n; i++) {
			put16(b, 2 * i, (int) Math.round(32767 * Math.sin(2 * Math.PI * i / n)));
		}
		return b;
	}

	/** Map: row length 10, row count, then one tile index per digit, top row first. */
	static byte[] map(String file) throws IOException {
		List<String> rows = lines(file);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(10);
		o.write(rows.size());
		for (String row : rows) {
			if (row.length() != 10) {
				throw new IllegalArgumentException(file + ": row is not 10 tiles: " + row);
			}
			row.chars().forEach(c -> o.write(c - '0'));
		}
		return o.toByteArray();
	}

	/** N flat 14x14 tiles of 98 bytes (two 4-bit palette indices a byte), tile t all index t. */
	static byte[] tiles(int n) {
		byte[] b = new byte[98 * n];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i / 98 * 17);
		}
		return b;
	}

	/** The manifest line's values from the third field on as little-endian shorts. */
	static byte[] shorts(String[] f) {
		byte[] b = new byte[2 * (f.length - 2)];
		for (int i = 2; i < f.length; i++) {
			put16(b, 2 * (i - 2), Integer.decode(f[i]));
		}
		return b;
	}

	/** A PNG of one flat colour; magenta would turn transparent in the game. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		if (rgb == 0xff00ff) {
			throw new IllegalArgumentException("magenta is transparent");
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(image, "png", o);
		return o.toByteArray();
	}

	static void put16(byte[] b, int at, int value) {
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
