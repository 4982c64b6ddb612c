/*
 * Walks a directory tree and writes a small JPEG preview beside each mp4 or webm video and beside
 * each directory. For a video it uses FFmpeg to grab the frame three minutes in. While that frame
 * is mostly black or white it tries later frames, then saves the result downscaled and heavily
 * compressed as "<name>.jpg". For a directory it first handles the subdirectories, then collects
 * the previews of every video below it and tiles up to four random ones into "<dir>.jpg". The
 * recursive walks reset and update shared fields as they go.
 */
package de.pelnovia.leonard;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.imgscalr.Scalr;

public class Main {
	/**
	 * Previews collected for the directory being tiled; cleared before each collection and shrunk
	 * by getRandom(int, ArrayList) as files are picked.
	 */
	private ArrayList<File> imges = new ArrayList<>();
	/**
	 * Seek position for the next retry in getImage; reset to 1200 before each video and raised by
	 * 300 each time a grabbed frame is rejected.
	 */
	private int frame = 1200;
	private static final Logger log = new Logger();
	/**
	 * Running count of previews written or skipped, used only as a prefix in log lines.
	 */
	private int FileDone = 0;
	/**
	 * When false, a video or directory whose ".jpg" already exists is skipped; when true, the
	 * preview is rebuilt.
	 */
	private boolean replace;
	private static long startTime;
	/**
	 * Absolute paths of videos handled in this run. Each ancestor directory walks the same videos
	 * again, so this lets replace mode rebuild each video preview once and reuse it afterwards.
	 */
	private ArrayList<String> doneFiles = new ArrayList<>();
	/**
	 * Compared case-sensitively with the text after the last dot, so "a.MP4" is not picked up.
	 */
	private static final ArrayList<String> allowedFileExtenstions = new ArrayList<String>() {
		private static final long	serialVersionUID	= 1L;
		{
			add("mp4");
			add("webm");
		}
	};
	
	/**
	 * Beginnt einen Vorgang zum Erstellen
	 * eines kleinen Vorschaubildes von einer
	 * Videodatei
	 */
	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				throw new IllegalArgumentException("You need two arguments");
			}
			// args[0] is the root directory; only the text "true", in any letter case, turns on
			// replace mode.
			new Main(new File(args[0]), args[1].equalsIgnoreCase("true"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The whole job runs inside the constructor; replace is set before the walk because getImage
	 * and createDirImage read it.
	 */
	public Main(File f, boolean replace) throws IOException {
		if ((f != null) && (f.exists() && f.isDirectory())) {
			// Gehen alle Dirs durch
			this.replace = replace;
			startTime = System.currentTimeMillis();
			getAllDirec(f);
			log.Log("Done, tooked:\t" + (System.currentTimeMillis() - startTime) + " ms!");
			// Integer division, so 1999 ms logs as 1 second.
			log.Log("\t\t\t" + (System.currentTimeMillis() - startTime) / 1000 + " seconds!");
		} else {
			throw new IllegalArgumentException("Es wurde kein ordentlicher Pfad (" + f.getAbsolutePath() + ") übergeben!");
		}
	}
	
	/**
	 * An empty list returns before the counter, so a directory without previews gets no file and
	 * no log line; one to four images become a single picture, a side-by-side pair, a 2+1 layout
	 * or a 2x2 grid.
	 */
	private void createImage(ArrayList<BufferedImage> images, File path) {
		if (images.size() == 0) {
			return;
		} else if (images.size() == 1) {
			saveImage(images.get(0), new File(path.getAbsolutePath() + ".jpg"));
		} else if (images.size() == 2) {
			saveImage(combine2(images.get(0), images.get(1)), new File(path.getAbsolutePath() + ".jpg"));
		} else if (images.size() == 3) {
			saveImage(combine3(images.get(0), images.get(1), images.get(2)), new File(path.getAbsolutePath() + ".jpg"));
		} else if (images.size() == 4) {
			saveImage(combine4(images.get(0), images.get(1), images.get(2), images.get(3)), new File(path.getAbsolutePath() + ".jpg"));
		} else if (images.size() > 4) {
			// Wählt 4 zufällige Bilder aus
			ArrayList<Integer> list = getRandom();
			saveImage(combine4(images.get(list.get(0)), images.get(list.get(1)), images.get(list.get(2)), images.get(list.get(3))), new File(path.getAbsolutePath() + ".jpg"));
		}
		FileDone++;
		log.Log(FileDone + " " + new File(path.getAbsolutePath() + ".jpg").getAbsolutePath());
	}
	
	/**
	 * Geht alle Ordner durch und wandelt alle
	 * Videos um
	 */
	private void getAllDirec(File f) {
		// Subdirectories go to createDirImage, which covers everything beneath them; videos lying
		// directly in the root get only their own preview, since the root gets no collage.
		for (File d : f.listFiles()) {
			if (d.isDirectory()) {
				createDirImage(d);
			} else if (d.isFile() && allowedFileExtenstions.contains(d.getName().substring(d.getName().lastIndexOf('.') + 1))) {
				imges.clear();
				// Each video starts its retries fresh, so earlier retries don't shift its frames.
				frame = 1200;
				try {
					getImage(d, -1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates a Image for the given File (Dir)
	 * from Files in this Dir
	 */
	private void createDirImage(File d) {
		// Children finish first, so a parent's collage is built after every subdirectory collage
		// below it.
		for (File f:d.listFiles()) {
			if (f.isDirectory()) {
				createDirImage(f);
			}
		}
		// Child walks leave their entries in imges; clearing makes the list hold only previews
		// found under d.
		imges.clear();
		// Runs even when d.jpg is kept, because it also creates any missing video previews.
		getFiles(d);
		if (replace || !new File(d.getAbsolutePath() + ".jpg").exists()) {
			createImage(getRandom(4, imges), d);
		}
	}
	
	private void getFiles(File f) {
		for (File d : f.listFiles()) {
			if (d.isDirectory()) {
				getFiles(d);
			} else if (d.isFile() && allowedFileExtenstions.contains(d.getName().substring(d.getName().lastIndexOf('.') + 1))) {
				try {
					frame = 1200;
					// A video that can't be opened gives no thumbnail and no collage tile.
					File img = getImage(d, -1);
					if (img != null) {
						imges.add(img);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private BufferedImage combine2(BufferedImage e1, BufferedImage e2) {
		// Summed width and taller height: 1080x720 and 1080x600 give 2160x720, and the strip under
		// the shorter image stays black because a new TYPE_INT_RGB image starts at zero.
		BufferedImage newImage = new BufferedImage((e1.getWidth() + e2.getWidth()), Math.max(e1.getHeight(), e2.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = newImage.createGraphics();
		Color oldColor = g2.getColor();
		g2.setPaint(Color.WHITE);
		g2.setColor(oldColor);
		g2.drawImage(e1, null, 0, 0);
		g2.drawImage(e2, null, e1.getWidth(), 0);
		g2.dispose();
		return newImage;
	}
	
	private BufferedImage combine3(BufferedImage e1, BufferedImage e2, BufferedImage e3) {
		// Two images on top and e3 below at the left, so the height adds e3 to the taller top
		// image; the e1-sized fill image covers the cell right of e3.
		BufferedImage newImage = new BufferedImage((e1.getWidth() + e2.getWidth()), Math.max(e1.getHeight(), e2.getHeight()) + e3.getHeight(), BufferedImage.TYPE_INT_RGB);
		BufferedImage fill = new BufferedImage(e1.getWidth(), e1.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < fill.getWidth(); x++) {
			for (int y = 0; y < fill.getHeight(); y++) {
				fill.setRGB(x, y, 1);
			}
		}
		Graphics2D g2 = newImage.createGraphics();
		Color oldColor = g2.getColor();
		g2.setPaint(Color.WHITE);
		g2.setColor(oldColor);
		
		g2.drawImage(e1, null, 0, 0);
		g2.drawImage(e2, null, e1.getWidth(), 0);
		g2.drawImage(e3, null, 0, Math.max(e1.getHeight(), e2.getHeight()));
		g2.drawImage(fill, null, e3.getWidth(), Math.max(e1.getHeight(), e2.getHeight()));
		g2.dispose();
		return newImage;
	}
	
	private BufferedImage combine4(BufferedImage e1, BufferedImage e2, BufferedImage e3, BufferedImage e4) {
		// Width is the wider row and height is the sum of each row's tallest image; e2 is placed
		// after e1's width and e4 after e3's width, so uneven rows leave black edges.
		BufferedImage newImage = new BufferedImage(Math.max((e1.getWidth() + e2.getWidth()), (e3.getWidth() + e4.getWidth())), (Math.max(e1.getHeight(), e2.getHeight()) + Math.max(e3.getHeight(), e4.getHeight())), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = newImage.createGraphics();
		Color oldColor = g2.getColor();
		g2.setPaint(Color.WHITE);
		g2.setColor(oldColor);
		g2.drawImage(e1, null, 0, 0);
		g2.drawImage(e2, null, e1.getWidth(), 0);
		g2.drawImage(e3, null, 0, Math.max(e1.getHeight(), e2.getHeight()));
		g2.drawImage(e4, null, e3.getWidth(), Math.max(e1.getHeight(), e2.getHeight()));
		g2.dispose();
		return newImage;
	}

	BufferedImage resizeImage(BufferedImage originalImage, int targetWidth, int targetHeight){
		// Scalr's AUTOMATIC mode keeps the aspect ratio, fitting the image into 1080x720 instead
		// of stretching it.
		return Scalr.resize(originalImage, Scalr.Method.AUTOMATIC, Scalr.Mode.AUTOMATIC, targetWidth, targetHeight, Scalr.OP_ANTIALIAS);
	}

	private ArrayList<Integer> getRandom() {
		ArrayList<Integer> ret = new ArrayList<>();
		while (ret.size() < 4) {
			int test = new Random().nextInt(imges.size() - 1);
			boolean use = true;
			for (int i:ret) {
				if (i == test) {
					use = false;
				}
			}
			if (use) {
				ret.add(test);
			}
		}
		return ret;
	}
	
	/**
	 * gibt das gewünschte Bild als "File" zurück
	 */
	private File getImage(File src, int frame) throws IOException {
		try {
			// Skips when a preview exists and either replace is off or the video was already
			// handled; the path is still returned so it can serve as a tile.
			if ((!replace || doneFiles.contains(src.getAbsolutePath())) && new File(src.getParentFile() + File.separator + src.getName() + ".jpg").exists()) {
				FileDone++;
				log.Log(FileDone + " " + src.getAbsolutePath() + " (skiped)");
				if (!doneFiles.contains(src.getAbsolutePath())) {
					doneFiles.add(src.getAbsolutePath());
				}
				return new File(src.getParentFile() + File.separator + src.getName() + ".jpg");
			}
			// AV_LOG_QUIET silences FFmpeg's own console output.
			avutil.av_log_set_level(avutil.AV_LOG_QUIET);
			FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(src);
			grabber.start();
			// The frame at 180 seconds; at 30 fps that is 5400, clamped to the last frame for
			// shorter videos.
			int frameNumber = (int) Math.round(grabber.getFrameRate() * 180);
			frameNumber = frameNumber >= grabber.getLengthInFrames() ? grabber.getLengthInFrames() - 1 : frameNumber;
			// The parameter, not the field, decides here: the first call passes -1 and lands on
			// the 180-second frame, while retries pass the raised field value.
			if (frame > 0 && frame < grabber.getLengthInFrames()) {
				grabber.setFrameNumber(frame);
			} else {
				grabber.setFrameNumber(frameNumber);
			}
			Java2DFrameConverter convert = new Java2DFrameConverter();
			Frame f = grabber.grabImage();
			BufferedImage img = convert.convert(f);
			// A retry past the video's end has read the 180-second frame again, which is kept even when dark.
			boolean retry = frame < grabber.getLengthInFrames();
			grabber.close();
			// At 30 fps and 18000 frames: if frame 5400 is black, 1500 is tried, then 1800, 2100
			// and so on until a frame passes or the value reaches 18000, where the 180-second
			// frame is read again and saved.
			if (this.isblack(img) && retry) {
				this.frame += 300;
				return getImage(src, this.frame);
			}
			saveImage(img, new File(src.getParentFile() + File.separator + src.getName() + ".jpg"));
			
			FileDone++;
			log.Log(FileDone + " " + src.getAbsolutePath());
			if (!doneFiles.contains(src.getAbsolutePath())) {
				doneFiles.add(src.getAbsolutePath());
			}
			return new File(src.getParentFile() + File.separator + src.getName() + ".jpg");
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
		// Reached when FFmpeg fails; callers treat null as no preview.
		return null;
	}
	
	/**
	 * Überprüft ob das Bild überwiegend
	 * schwarz oder weiß ist
	 */
	private boolean isblack(BufferedImage img) {
		int blackPixel = 0, whitePixel = 0;
		int pixel = 0;
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				pixel++;
				if (new Color(img.getRGB(x, y)).equals(Color.black)) {
					blackPixel++;
				} else if (new Color(img.getRGB(x, y)).equals(Color.white)) {
					whitePixel++;
				}
			}
		}
		// True when over 80 percent of pixels are exactly black or exactly white: of 100 pixels,
		// 81 black gives true and 80 gives false. Near-black noise counts as neither.
		return !(((double) blackPixel / pixel) <= 0.8d && ((double) whitePixel / pixel) <= 0.8);
	}
	
	/**
	 * speichert das angegebene Bild
	 */
	private void saveImage(BufferedImage img, File output) {
		// Every saved preview, single frame or collage, goes through this resize and quality 0.15,
		// which on ImageIO's 0-to-1 scale favours small files.
		saveImage(resizeImage(img,1080,720), output, 0.15f);
	}
	
	private void saveImage(BufferedImage img, File output, float compression) {
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
		// Takes the first registered JPEG writer; finally disposes it whether the write succeeded
		// or not.
		ImageWriter writer = writers.next();
		try (OutputStream os = new FileOutputStream(output); ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			
			// compress to a given quality
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(compression);
			
			writer.write(null, new IIOImage(img, null, null), param);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			writer.dispose();
		}
	}
	
	/**
	 * Reads up to max randomly chosen images,
	 * removing the chosen files from the list
	 */
	private ArrayList<BufferedImage> getRandom(int max, ArrayList<File> files) {
		// Asking for more than the list holds reads every file; six previews with max 4 read four
		// and leave two in the list.
		if (max > files.size()) {
			max = files.size();
		}
		ArrayList<BufferedImage> ret = new ArrayList<>();
		for (int i = 0; i < max; i++) {
			// Removing at a random index keeps any file from being chosen twice.
			ret.add(readFile(files.remove(new Random().nextInt(files.size()))));
		}
		return ret;
	}
	
	/**
	 * Prints the stack trace and returns null when reading throws.
	 */
	private BufferedImage readFile(File f) {
		try {
			return ImageIO.read(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
