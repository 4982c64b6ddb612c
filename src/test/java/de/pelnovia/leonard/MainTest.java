/*
 * Tests the thumbnail and collage pass that Main runs over a folder tree by writing small
 * synthetic videos into a temporary folder, running Main, and checking the JPEGs it leaves beside
 * them. The video helper paints frame i in a chosen colour over a yellow bottom band, so sampling
 * pixels tells which frame or tile ended up in an image. Main is started both through
 * main(String[]) with a path and a replace flag, and through the constructor with a File and a
 * boolean.
 */
package de.pelnovia.leonard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ShortBuffer;
import java.util.function.IntFunction;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
	@TempDir
	File root;

	/**
	 * Writes a video whose frame i is filled with colour(i), with a yellow band along its bottom.
	 * Widths stay multiples of 64: javacv decodes narrower frames with padded rows as 4-byte images.
	 */
	private void video(String name, int w, int h, int fps, int frames, IntFunction<Color> colour) throws Exception {
		// Names may hold subfolders such as "S/short.webm", so the parent folders are created
		// first.
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		FFmpegFrameRecorder rec = new FFmpegFrameRecorder(f, w, h);
		// A ".webm" name is recorded as VP8 in a webm container; any other name is recorded as
		// MPEG-4 in mp4.
		boolean webm = name.endsWith(".webm");
		rec.setFormat(webm ? "webm" : "mp4");
		rec.setVideoCodec(webm ? avcodec.AV_CODEC_ID_VP8 : avcodec.AV_CODEC_ID_MPEG4);
		rec.setFrameRate(fps);
		rec.start();
		Java2DFrameConverter convert = new Java2DFrameConverter();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < frames; i++) {
			g.setColor(colour.apply(i));
			g.fillRect(0, 0, w, h);
			g.setColor(Color.YELLOW);
			// The band is h / 16 rows high, for example 3 of 48 rows, and marks a tile's bottom
			// edge in collage checks.
			g.fillRect(0, h - h / 16, w, h / 16);
			rec.record(convert.convert(img));
		}
		// Stopping and releasing closes the output file, which the open-descriptor check in the
		// first test relies on.
		rec.stop();
		rec.release();
	}

	private BufferedImage jpg(String name) throws Exception {
		File f = new File(root, name);
		assertTrue(f.exists(), name + " missing");
		return ImageIO.read(f);
	}

	/** Compares the colour at (x, y) with the expected one, allowing for JPEG quality 0.15 */
	private static boolean is(Color expected, BufferedImage img, int x, int y) {
		Color c = new Color(img.getRGB(x, y));
		// The summed RGB distance must stay under 150, which tolerates the heavy JPEG compression.
		return Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen()) + Math.abs(c.getBlue() - expected.getBlue()) < 150;
	}

	private static void assertCentre(Color expected, BufferedImage img) {
		// Sampling at a third of the height keeps the point above the yellow band.
		assertTrue(is(expected, img, img.getWidth() / 2, img.getHeight() / 3), "centre is " + new Color(img.getRGB(img.getWidth() / 2, img.getHeight() / 3)));
	}

	@Test
	void thumbnailIsTheFrameAt180SecondsOrTheLastFrame() throws Exception {
		// At 1 fps frame 180 is second 180, so only that green frame may appear.
		video("long.mp4", 64, 48, 1, 200, i -> i == 180 ? Color.GREEN : Color.RED);
		// exactly 180 s: frame 900 is one past the last one
		video("exact.mp4", 64, 48, 5, 900, i -> i == 899 ? Color.BLUE : Color.RED);
		// Twenty frames at 10 fps last 2 s, so the last blue frame is expected.
		video("S/short.webm", 64, 36, 10, 20, i -> i == 19 ? Color.BLUE : Color.RED);
		// At 2 fps frame 360 is past the end, so frame 359 is used; 64x36 scaled to width 1080
		// gives 607.5, which the test expects as 608.
		video("S/T/s180.mp4", 64, 36, 2, 360, i -> i == 359 ? Color.BLUE : Color.RED);
		// a sound-only .mp4 has no frame: it gets no thumbnail and the run goes on
		FFmpegFrameRecorder rec = new FFmpegFrameRecorder(new File(root, "sound.mp4"), 1);
		rec.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
		rec.setSampleRate(44100);
		rec.start();
		// 44100 zeroed samples at 44100 Hz give one second of silence.
		rec.recordSamples(ShortBuffer.allocate(44100));
		rec.stop();
		rec.release();
		// Empty files with other extensions, including .avi, must get no thumbnail.
		new File(root, "S/notes.txt").createNewFile();
		new File(root, "S/T/clip.avi").createNewFile();
		Main.main(new String[] {root.getPath(), "false"});
		BufferedImage img = jpg("long.mp4.jpg");
		// A 64x48 frame scaled to width 1080 gives 1080x810.
		assertEquals(1080, img.getWidth());
		assertEquals(810, img.getHeight());
		assertCentre(Color.GREEN, img);
		assertCentre(Color.BLUE, jpg("exact.mp4.jpg"));
		assertCentre(Color.BLUE, jpg("S/short.webm.jpg"));
		assertCentre(Color.BLUE, jpg("S/T/s180.mp4.jpg"));
		assertEquals(608, jpg("S/T/s180.mp4.jpg").getHeight());
		assertFalse(new File(root, "S/notes.txt.jpg").exists());
		assertFalse(new File(root, "S/T/clip.avi.jpg").exists());
		assertFalse(new File(root, "sound.mp4.jpg").exists());
		// Lists the process's open descriptors through Linux /proc; none may still point into the
		// test folder.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().startsWith(root.getCanonicalPath()), "still open: " + fd.getCanonicalPath());
		}
	}

	@Test
	void darkOrBlankFramesAreSkippedBy300Frames() throws Exception {
		// 10 fps: frame 1800 (180 s) is black, the retry at frame 1500 is green
		video("dark.mp4", 64, 48, 10, 2000, i -> i >= 1700 ? Color.BLACK : i >= 1450 && i < 1550 ? Color.GREEN : Color.RED);
		// all dark: once the retries pass the end, the 180-second frame is kept
		video("black.mp4", 64, 48, 2, 4, i -> Color.BLACK);
		// Calls the constructor directly with replace off.
		new Main(root, false);
		assertCentre(Color.GREEN, jpg("dark.mp4.jpg"));
		assertCentre(Color.BLACK, jpg("black.mp4.jpg"));
	}

	@Test
	void collageOfUpToFourThumbnailsForEverySubfolder() throws Exception {
		video("A/a.mp4", 64, 48, 2, 4, i -> Color.RED);
		video("B/b1.mp4", 64, 48, 2, 4, i -> Color.RED);
		video("B/b2.webm", 64, 48, 2, 4, i -> Color.BLUE);
		for (int n = 0; n < 4; n++) {
			video("D/d" + n + ".mp4", 64, 48, 2, 4, i -> Color.GREEN);
		}
		video("D/E/e.mp4", 64, 48, 2, 4, i -> Color.GREEN);
		new File(root, "F").mkdir();
		new File(root, "F/notes.txt").createNewFile();
		new File(root, "F/broken.mp4").createNewFile();
		new Main(root, false);
		// A folder with one video yields a collage of one full-size 1080x810 tile.
		assertEquals(810, jpg("A.jpg").getHeight());
		BufferedImage b = jpg("B.jpg");
		assertEquals(405, b.getHeight());
		// Two 540x405 tiles sit side by side in random order, so exactly one half must be red.
		assertTrue(is(Color.RED, b, 270, 150) != is(Color.RED, b, 810, 150));
		assertEquals(810, jpg("D/E.jpg").getHeight());
		BufferedImage d = jpg("D.jpg");
		assertEquals(1080, d.getWidth());
		assertEquals(810, d.getHeight());
		assertCentre(Color.GREEN, d);
		// F holds only an empty .mp4 and a text file, so no collage is expected; the root itself
		// gets none either.
		assertFalse(new File(root, "F.jpg").exists());
		assertFalse(new File(root.getPath() + ".jpg").exists());
	}

	@Test
	void collageOfThreeKeepsTheThirdTileWhole() throws Exception {
		video("C/c1.mp4", 64, 48, 2, 4, i -> Color.RED);
		video("C/c2.mp4", 64, 36, 2, 4, i -> Color.GREEN);
		video("C/c3.mp4", 128, 96, 2, 4, i -> Color.BLUE);
		boolean tallerFirst = false;
		// The tiles are picked at random; the third one was cut when the first was taller than the second
		for (int run = 0; run < 100 && !tallerFirst; run++) {
			new Main(root, true);
			BufferedImage c = jpg("C.jpg");
			// The third tile's band must reach the bottom rows at x 270.
			assertTrue(is(Color.YELLOW, c, 270, c.getHeight() - 3), "bottom edge of the third tile is cut");
			tallerFirst = is(Color.YELLOW, c, 810, 300) && !is(Color.YELLOW, c, 270, 300);
		}
		assertTrue(tallerFirst);
	}

	@Test
	void existingImagesAreKeptUnlessReplaceIsTrue() throws Exception {
		video("K/k.mp4", 64, 48, 2, 4, i -> Color.RED);
		new Main(root, false);
		BufferedImage mark = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(mark, "jpg", new File(root, "K/k.mp4.jpg"));
		ImageIO.write(mark, "jpg", new File(root, "K.jpg"));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output to read the progress log.
		System.setOut(new PrintStream(log, true));
		try {
			Main.main(new String[] {root.getPath(), "no"});
		} finally {
			// Restores standard output even when main throws.
			System.setOut(out);
		}
		// With "no" the existing thumbnail is reported as skipped and both 8-pixel marker images
		// stay.
		assertTrue(log.toString().contains("k.mp4 (skiped)"));
		assertEquals(8, jpg("K/k.mp4.jpg").getWidth());
		assertEquals(8, jpg("K.jpg").getWidth());
		// "TRUE" is expected to be accepted regardless of case and to overwrite both images.
		Main.main(new String[] {root.getPath(), "TRUE"});
		assertEquals(1080, jpg("K/k.mp4.jpg").getWidth());
		assertEquals(1080, jpg("K.jpg").getWidth());
	}

	@Test
	void argumentErrors() throws Exception {
		assertEquals("You need two arguments", assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] {root.getPath()})).getMessage());
		File file = new File(root, "file.mp4");
		file.createNewFile();
		// A file instead of a folder must be rejected with a message naming its absolute path.
		String msg = assertThrows(IllegalArgumentException.class, () -> Main.main(new String[] {file.getPath(), "true"})).getMessage();
		assertEquals("Es wurde kein ordentlicher Pfad (" + file.getAbsolutePath() + ") übergeben!", msg);
	}
}
