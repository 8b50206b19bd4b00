/*
 * Renders pages of a PDF file to bitmaps and can store them as PNG files. getPageBimapFromFile
 * first reads a cached PNG for the page when asked to, and otherwise renders the page at a size
 * scaled by zoom. It then optionally writes the PNG so the next call finds it.
 * getThumbnailBitmapFromFile always renders, and it saves under a name the caller chooses. Every
 * other method uses the PDF opened in the constructor.
 */
package com.jalledor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.PDF;

public class PDFConvertImage {
	public static enum PDF_STATUS {
		PDF_NOTHING,
		PDF_NEED_PASSWD,
		PDF_INVALID
	};
	
	private PDF pdf;
	private String outputPath;
	
	/**
	 * pdf and outputPath are set only when pdfFile is not a directory; the other methods need
	 * them.
	 */
	public PDFConvertImage(File pdfFile, int dpi, String password, String outputImageDirectory){
		if (pdfFile.isDirectory()){
			Log.e("velbetor", "file is failed");
		} else {
			pdf = new PDF(pdfFile, dpi, password);
			outputPath = outputImageDirectory;
		}
	}
	
	/**
	 * A wrong password is told apart from any other failure. A valid document returns PDF_NOTHING.
	 */
	public PDF_STATUS checkValid(Context ctx){
		if (!pdf.isValid()) {
			if (pdf.isInvalidPassword())
				return PDF_STATUS.PDF_NEED_PASSWD;
			else return PDF_STATUS.PDF_INVALID;
		}
		else return PDF_STATUS.PDF_NOTHING;
	}
	
	public Bitmap getPageBimapFromFile(Velbetor_UI ui, Bitmap bm, int pdfPage, float zoom, boolean outputFile, int SampleSize_f){
		Bitmap tmpBitmap = null;
		// The cache is used only when outputFile is true and the page's PNG already exists;
		// SampleSize_f is passed on to the decode.
		if( outputFile && getPdfImageFile(pdfPage).exists()) { //read file
			Log.d("velbetor", "file is exist");
			WeakReference<Bitmap> img = Velbetor_UI.getBitmapFromFile(getPdfImageFile(pdfPage), SampleSize_f);
			tmpBitmap = img.get();

		} else { // render page
			Log.d("velbetor", "file is not exist");
			
			PDF.Size pageSize = new PDF.Size();
			int err = pdf.getPageSize(pdfPage, pageSize);
			// A non-zero error code from getPageSize ends the call with a RuntimeException.
			if (err != 0) {
				 throw new RuntimeException("failed to getPageSize(2,...), error: " + err); //$NON-NLS-1$  
			}
			
			// The output size is the page size times zoom, truncated. A 600×800 page at zoom 0.5
			// gives 300×400.
			PDF.Size size = new PDF.Size((int) (pageSize.width * zoom), (int) (pageSize.height * zoom));
			
			int[] pagebytes = null;
			// A page index outside 0 to count-1 leaves tmpBitmap null, so the method returns null.
			if ((pdfPage >= 0) && (pdfPage < getPdfMaxPage())) {
			
				// Zoom 0.5 gives 500 dpi.
				int dpi = (int) (1000f * zoom);
				if(pdfPage < getPdfMaxPage()) {
					pagebytes = pdf.renderPage(pdfPage, dpi, 0, 0, 0, false, false, size);
					
					// The rendered ints become pixels of a bitmap exactly size.width by
					// size.height.
					Bitmap imgtmp = Bitmap.createBitmap(pagebytes, size.width, size.height, Bitmap.Config.ARGB_4444);
					WeakReference<Bitmap> img = new WeakReference<Bitmap>(imgtmp);
					tmpBitmap = img.get();
					
					// The PNG is written only when saving was asked for and an output directory
					// was given.
					if(outputFile && !outputPath.equals("") ) {
						writePhotoPng(img.get(), getPdfImageFile(pdfPage));
					}
				}
			}
		}
		
		return tmpBitmap;
	}

	
	public File getPdfImageFile(int pdfPage){
		// Page numbers are zero-based and the file name is one-based and padded to four digits, so
		// page 0 maps to "0001.png".
		return new File(outputPath + "/" + String.format("%04d", (pdfPage+1)) + ".png");
	}
	
	public int getPdfMaxPage(){
		return pdf.getPageCount(); 
	}
	
	private static void writePhotoPng(Bitmap data, File file) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 0 has no effect. compress returns false
			// when a write fails part way.
			if (!data.compress(Bitmap.CompressFormat.PNG, 0, os))
				throw new IOException("page image not written");
			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The stream is closed and the partial file dropped, so it is not read back later as
			// the rendered page.
			try {
				if (os != null)
					os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			file.delete();
		}
	}
	
	/**
	 * Renders a page the same way as the render branch above, with no cache lookup. The PNG goes
	 * to outputPath/imagePath only when both are non-null and non-empty.
	 */
	public Bitmap getThumbnailBitmapFromFile(int pdfPage, float zoom, int SampleSize_f, String imagePath) {
		PDF.Size pageSize = new PDF.Size();
		int err = pdf.getPageSize(pdfPage, pageSize);
		if (err != 0) 
			throw new RuntimeException("failed to getPageSize(2,...), error: " + err); //$NON-NLS-1$  
		
		PDF.Size size = new PDF.Size((int) (pageSize.width * zoom), (int) (pageSize.height * zoom));
		Bitmap tmpBitmap = null;
		int[] pagebytes = null;
		if ((pdfPage >= 0) && (pdfPage < getPdfMaxPage())) {
		
			int dpi = (int) (1000f * zoom);
			if(pdfPage < getPdfMaxPage()) {
				pagebytes = pdf.renderPage(pdfPage, dpi, 0, 0, 0, false, false, size);
				
				Bitmap imgtmp = Bitmap.createBitmap(pagebytes, size.width, size.height, Bitmap.Config.ARGB_4444);
				WeakReference<Bitmap> img = new WeakReference<Bitmap>(imgtmp);
				tmpBitmap = img.get();
				
				if(outputPath != null && !outputPath.equals("") && imagePath != null && !imagePath.equals("") ) {
					writePhotoPng(img.get(), new File(outputPath , imagePath));
				}
			}
		}
		return tmpBitmap;
	}
}
