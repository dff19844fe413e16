/*
 * Stand-in for javafxsvg's SvgImageLoaderFactory (de.codecentric.centerdevice:javafxsvg 1.3.0, its
 * last release): that release registers its loader through a static ImageStorage method that
 * JavaFX 21 no longer has, so Zenrodor.main stopped at its first line. install() registers an SVG
 * loader with JavaFX's image storage; the loader draws the SVG with Batik (batik-transcoder) at the
 * size the Image asks for, or at the SVG's own size.
 */
package de.codecentric.centerdevice.javafxsvg;

import com.sun.javafx.iio.ImageFormatDescription;
import com.sun.javafx.iio.ImageFrame;
import com.sun.javafx.iio.ImageLoader;
import com.sun.javafx.iio.ImageLoaderFactory;
import com.sun.javafx.iio.ImageStorage;
import com.sun.javafx.iio.common.ImageDescriptor;
import com.sun.javafx.iio.common.ImageLoaderImpl;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

public class SvgImageLoaderFactory implements ImageLoaderFactory {

    private static final ImageFormatDescription SVG = new ImageDescriptor("SVG", new String[] { "svg" },
            new ImageFormatDescription.Signature[] {
                    new ImageFormatDescription.Signature("<svg".getBytes(StandardCharsets.US_ASCII)),
                    new ImageFormatDescription.Signature("<?xml".getBytes(StandardCharsets.US_ASCII)) },
            new String[] { "svg+xml" });

    public static void install() {
        ImageStorage.getInstance().addImageLoaderFactory(new SvgImageLoaderFactory());
    }

    @Override
    public ImageFormatDescription getFormatDescription() {
        return SVG;
    }

    @Override
    public ImageLoader createImageLoader(InputStream input) {
        return new SvgImageLoader(input);
    }

    private static final class SvgImageLoader extends ImageLoaderImpl {

        private final InputStream input;

        SvgImageLoader(InputStream input) {
            super(SVG);
            this.input = input;
        }

        @Override
        public void dispose() {
        }

        @Override
        public ImageFrame load(int imageIndex, int width, int height, boolean preserveAspectRatio, boolean smooth) throws IOException {
            if (imageIndex != 0) {
                return null;
            }
            BufferedImage[] drawn = new BufferedImage[1];
            ImageTranscoder transcoder = new ImageTranscoder() {
                @Override
                public BufferedImage createImage(int w, int h) {
                    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                }

                @Override
                public void writeImage(BufferedImage image, TranscoderOutput output) {
                    drawn[0] = image;
                }
            };
            if (width > 0) {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, (float) width);
            }
            if (height > 0) {
                transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, (float) height);
            }
            try {
                transcoder.transcode(new TranscoderInput(input), null);
            } catch (TranscoderException e) {
                throw new IOException("could not draw the SVG image", e);
            }
            BufferedImage image = drawn[0];
            int w = image.getWidth();
            int h = image.getHeight();
            ByteBuffer pixels = ByteBuffer.allocate(w * h * 4);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = image.getRGB(x, y);
                    pixels.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
                }
            }
            pixels.rewind();
            return new ImageFrame(ImageStorage.ImageType.RGBA, pixels, w, h, w * 4, null, null);
        }
    }
}
