/*
 * Picture helpers of the stand-in server (written for this project's tests and start command, not
 * the real services): renders the seeded pictures as JPEGs, makes thumbnails of uploads, and
 * derives Clarifai-style concept names from a picture's own pixels (colours, brightness,
 * orientation and a few words tied to those). It recognises no objects.
 */
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pixels {

    private static final int THUMB_SIZE = 200;

    private Pixels() {
    }

    /** A JPEG of horizontal bands, one per colour ("#rrggbb"), top to bottom. */
    static byte[] render(List<String> colors, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int bands = Math.max(colors.size(), 1);
        for (int i = 0; i < bands; i++) {
            g.setColor(colors.isEmpty() ? Color.GRAY : Color.decode(colors.get(i)));
            g.fillRect(0, i * height / bands, width, (i + 1) * height / bands - i * height / bands);
        }
        g.dispose();
        return jpeg(image);
    }

    /** A copy scaled to at most THUMB_SIZE pixels a side, or the same bytes if they are no readable image. */
    static byte[] thumbnail(byte[] file) {
        BufferedImage image = read(file);
        if (image == null) return file;
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale)), h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return jpeg(thumb);
    }

    static BufferedImage read(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 5 to 10 concept names with a value in (0, 1], highest first: the dominant colours (share of
     * at least 15 %, at most 3), bright/dark, landscape/portrait/square, warm/cool/neutral,
     * colorful/muted/monochrome, then words tied to those (sky, water, nature, outdoors, night,
     * sunlight, minimalism).
     */
    static Map<String, Double> concepts(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int step = Math.max(1, Math.max(w, h) / 120);
        Map<String, Integer> all = new HashMap<>(), top = new HashMap<>(), bottom = new HashMap<>();
        double luminance = 0, saturation = 0, warmth = 0;
        int n = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = image.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                float[] hsb = Color.RGBtoHSB(r, g, b, null);
                String name = colourName(hsb);
                all.merge(name, 1, Integer::sum);
                if (y < h / 3) top.merge(name, 1, Integer::sum);
                if (y >= h - h / 3) bottom.merge(name, 1, Integer::sum);
                luminance += (0.299 * r + 0.587 * g + 0.114 * b) / 255;
                saturation += hsb[1];
                warmth += (r - b) / 255.0;
                n++;
            }
        }
        luminance /= n;
        saturation /= n;
        warmth /= n;

        Map<String, Double> scores = new HashMap<>();
        all.entrySet().stream().filter(e -> share(all, e.getKey()) >= 0.15)
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(3)
                .forEach(e -> scores.put(e.getKey(), 0.9 + 0.09 * share(all, e.getKey())));
        if (scores.isEmpty()) { // no colour reaches 15 %: name the largest one
            String largest = all.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
            scores.put(largest, 0.9);
        }
        scores.put(luminance >= 0.5 ? "bright" : "dark", 0.7 + 0.5 * Math.abs(luminance - 0.5));
        scores.put(w > h * 1.1 ? "landscape" : h > w * 1.1 ? "portrait" : "square", 0.88);
        scores.put(Math.abs(warmth) < 0.05 ? "neutral" : warmth > 0 ? "warm" : "cool", 0.6 + Math.min(0.3, Math.abs(warmth)));
        scores.put(saturation < 0.12 ? "monochrome" : saturation > 0.45 ? "colorful" : "muted", 0.65);

        boolean sky = share(top, "blue") >= 0.4 && luminance >= 0.3;
        if (sky) scores.put("sky", 0.8 + 0.1 * share(top, "blue"));
        if (!sky && share(bottom, "blue") >= 0.4) scores.put("water", 0.75);
        if (share(all, "green") >= 0.3) scores.put("nature", 0.8 + 0.1 * share(all, "green"));
        if (sky && share(all, "green") >= 0.2) scores.put("outdoors", 0.78);
        if (luminance < 0.2) scores.put("night", 0.76);
        if (share(all, "yellow") + share(all, "orange") >= 0.4 && luminance >= 0.45) scores.put("sunlight", 0.72);
        if (share(all, "white") >= 0.5) scores.put("minimalism", 0.7);

        Map<String, Double> concepts = new LinkedHashMap<>();
        scores.entrySet().stream().sorted(Map.Entry.<String, Double>comparingByValue().reversed()).limit(10)
                .forEach(e -> concepts.put(e.getKey(), Math.round(e.getValue() * 10000) / 10000.0));
        return concepts;
    }

    /** Colour name of one pixel from hue, saturation and brightness. */
    private static String colourName(float[] hsb) {
        float hue = hsb[0] * 360, s = hsb[1], b = hsb[2];
        if (b < 0.18) return "black";
        if (s < 0.15) return b > 0.85 ? "white" : "gray";
        if (hue < 15 || hue >= 345) return "red";
        if (hue < 40) return "orange";
        if (hue < 70) return "yellow";
        if (hue < 170) return "green";
        if (hue < 255) return "blue";
        if (hue < 300) return "purple";
        return "pink";
    }

    private static double share(Map<String, Integer> counts, String name) {
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        return total == 0 ? 0 : counts.getOrDefault(name, 0) / (double) total;
    }
}
