package velbetor.lib;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A PDF file opened through Apache PDFBox. Page sizes are in pixels at the dpi given when opened.
 */
public class PDF {
	public static class Size {
		public int width, height;

		public Size() {
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private PDDocument doc;
	private PDFRenderer renderer;
	private int dpi;
	private boolean invalidPassword = false;

	public PDF(File file, int dpi, String password) {
		this.dpi = dpi;
		try {
			// A null password is tried as empty, which opens files with no user password.
			doc = Loader.loadPDF(file, password == null ? "" : password);
			renderer = new PDFRenderer(doc);
		} catch (InvalidPasswordException e) {
			// doc stays null, so the file also reads as not valid.
			invalidPassword = true;
		} catch (Exception e) {
			doc = null;
		}
	}

	public boolean isValid() {
		return doc != null;
	}

	/** True when the file is encrypted and the password given does not open it. */
	public boolean isInvalidPassword() {
		return invalidPassword;
	}

	public int getPageCount() {
		return doc != null ? doc.getNumberOfPages() : 0;
	}

	/** Fills size with the page's size at this PDF's dpi; 0 on success, -1 no file, -2 no such page. */
	public int getPageSize(int page, Size size) {
		if (doc == null) return -1;
		if (page < 0 || page >= doc.getNumberOfPages()) return -2;
		PDPage p = doc.getPage(page);
		float w = p.getCropBox().getWidth(), h = p.getCropBox().getHeight();
		// A page turned 90 or 270 degrees swaps width and height.
		boolean turned = p.getRotation() % 180 != 0;
		// PDF units are 1/72 inch, so a 595 x 842 crop box at 144 dpi gives 1190 x 1684.
		size.width = Math.round((turned ? h : w) * dpi / 72f);
		size.height = Math.round((turned ? w : h) * dpi / 72f);
		return 0;
	}

	/**
	 * Renders page at zoom thousandths into a size.width x size.height window at (x, y) of the zoomed
	 * page, turned by rotation degrees, on white; the ARGB pixels row by row, or null on failure.
	 */
	public int[] renderPage(int page, int zoom, int x, int y, int rotation, boolean gray, boolean print, Size size) {
		if (doc == null || page < 0 || page >= doc.getNumberOfPages()) return null;
		// A gray render takes one byte per pixel.
		BufferedImage img = new BufferedImage(size.width, size.height,
				gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, size.width, size.height);
			// Rotating about the window centre before translating keeps (x, y) in the unrotated
			// zoomed page.
			g.rotate(Math.toRadians(rotation), size.width / 2.0, size.height / 2.0);
			g.translate(-x, -y);
			// Example: dpi 144 and zoom 1500 give a scale of 3.0.
			float scale = dpi / 72f * zoom / 1000f;
			renderer.renderPageToGraphics(page, g, scale, scale,
					print ? RenderDestination.PRINT : RenderDestination.VIEW);
		} catch (Exception e) {
			return null;
		} finally {
			g.dispose();
		}
		// getRGB converts to ARGB ints, so a gray render comes back as opaque grey pixels.
		return img.getRGB(0, 0, size.width, size.height, null, 0, size.width);
	}
}
