package jp.talrovo.tam;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * 簡単なイメージローダー
 * 
 */
public class ImageLoader implements ImageObserver {
	Image image = null;
	
	/**
	 * ロードを開始する。
	 * 
	 * @param url
	 */
	public ImageLoader(URL url) {
		try {
			image = Toolkit.getDefaultToolkit().getImage(url);
			// flush() drops any cached pixel data so the image is loaded again from the URL.
			image.flush();
		} catch (Exception e) {
			;
		}
	}

	public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height) {
		// Only an update equal to exactly ALLBITS wakes the waiter; returning false stops further
		// updates.
		if (this.image == img && infoflags == ImageObserver.ALLBITS) {
			synchronized (this) {
				notify();
			}
			return false;
		}
		return true;
	}

	/**
	 * ロード完了を待つ。
	 * 
	 * @return Image
	 */
	public Image waitFinished() {
		synchronized (this) {
			try {
				// The load starts here, with this lock held, so the ALLBITS notify cannot come
				// before the wait; prepareImage answers true when the image is already loaded.
				if (image != null && !Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, this))
					wait();
			} catch (InterruptedException e) {
				;
			}
		}
		return image;
	}
};
