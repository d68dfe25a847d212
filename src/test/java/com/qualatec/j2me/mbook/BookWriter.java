package com.qualatec.j2me.mbook;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Writes the e-book format that Book.load and PageCache read (big-endian, UTF = u2 length + UTF-8):
 * header "QUALATEC-EBOOK", int version, UTF user, UTF mcSign, int format, int totalPage,
 * long editTime, UTF bakPath, bool (no BookText), bool (no Toc), int pageCount, one Section per
 * page, (pageCount + 1) x {int start, int length} (slot 0 = all page bytes, slot i+1 = page i),
 * then the page bytes. An image page has a blank title and a BookText {int index, UTF "", UTF name};
 * a text page (data null) has its title and no BookText.
 * main writes the sample book (5 pages, JPEG and PNG by turns) for the manual check.
 */
final class BookWriter
{
    private BookWriter()
    {
    }

    /**
     * names and data must have the same length; a null data entry makes a text page titled by its
     * name, otherwise an image page with a blank title.
     */
    static byte[] book(String[] names, byte[][] data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("QUALATEC-EBOOK");
        out.writeInt(1);
        out.writeUTF("user");
        out.writeUTF("");
        out.writeInt(0);
        // totalPage and the later pageCount both equal the number of names.
        out.writeInt(names.length);
        out.writeLong(0L);
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(names.length);
        int total = 0;
        for (int i = 0; i < names.length; i++)
        {
            // startPage and endPage are both the page's own index.
            section(out, i, data[i] == null ? names[i] : "", data[i] == null ? null : names[i], i, i, null);
            total += data[i] == null ? 0 : data[i].length;
        }
        // Slot 0 spans all page bytes. For page sizes 3, 0 and 2, total is 5 and the page slots
        // are (0, 3), (3, 0), (3, 2).
        out.writeInt(0);
        out.writeInt(total);
        int start = 0;
        for (int i = 0; i < names.length; i++)
        {
            int length = data[i] == null ? 0 : data[i].length;
            out.writeInt(start);
            out.writeInt(length);
            start += length;
        }
        // Page bytes follow in page order, matching the starts above; text pages add nothing.
        for (int i = 0; i < names.length; i++)
        {
            if (data[i] != null)
            {
                out.write(data[i]);
            }
        }
        return bytes.toByteArray();
    }

    /** One Section record; a blank title is followed by the BookText {index, "", name}. */
    static void section(DataOutputStream out, int index, String title, String name, int startPage,
            int endPage, int[][] pairs) throws IOException
    {
        out.writeInt(index);
        out.writeInt(index);
        out.writeInt(0);
        out.writeInt(0);
        out.writeBoolean(true);
        out.writeUTF(title);
        // Blank means empty after trim, so "   " also gets a BookText, as the reader expects.
        if (title.trim().length() == 0)
        {
            out.writeInt(index);
            out.writeUTF("");
            out.writeUTF(name);
        }
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeInt(startPage);
        out.writeInt(endPage);
        // Pairs are written for any section; the reader reads them only when both pages are -1.
        out.writeInt(pairs == null ? 0 : pairs.length);
        for (int i = 0; pairs != null && i < pairs.length; i++)
        {
            out.writeInt(pairs[i][0]);
            out.writeInt(pairs[i][1]);
        }
    }

    /** A w x h picture ("jpg" or "png") of one colour with n white bars, so pages tell apart. */
    static byte[] image(String format, int w, int h, int rgb, int n) throws IOException
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        for (int i = 0; i < n; i++)
        {
            // Bars are 10 px wide every 16 px from x = 10; any bar that starts past w falls
            // outside the picture.
            g.fillRect(10 + i * 16, 10, 10, h / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A book of n picture pages, JPEG and PNG by turns. */
    static byte[] pictureBook(int n, int w, int h) throws IOException
    {
        String[] names = new String[n];
        byte[][] data = new byte[n][];
        // Colours repeat every five pages; page i gets i + 1 bars, so pages of the same colour
        // still differ.
        int[] colours = {0x3060a0, 0xa03030, 0x30a050, 0x806020, 0x603080};
        for (int i = 0; i < n; i++)
        {
            String format = i % 2 == 0 ? "jpg" : "png";
            names[i] = "p" + (i + 1) + "." + format;
            data[i] = image(format, w, h, colours[i % colours.length], i + 1);
        }
        return book(names, data);
    }

    /** Copies a resource of the class path (src/test/resources) to a file. */
    private static void copy(String resource, File file) throws IOException
    {
        // getResourceAsStream returns null for an absent resource, and the read then fails with a
        // NullPointerException.
        InputStream in = BookWriter.class.getResourceAsStream(resource);
        FileOutputStream out = new FileOutputStream(file);
        for (int b = in.read(); b >= 0; b = in.read())
        {
            out.write(b);
        }
        out.close();
        in.close();
    }

    /**
     * "x.ebk": writes the sample book there (src/test/resources/book/sample.ebk was made so). A
     * folder: writes an app folder for the app server stand-in: xml/main.xml (the /xml/ebook.xml
     * screen), xml/ebookEnd.xml (its lastpopbox) and book/sample.ebk.
     */
    public static void main(String[] args) throws IOException
    {
        File target = new File(args[0]);
        // Any argument not ending in .ebk is taken as a folder.
        if (!args[0].endsWith(".ebk"))
        {
            new File(target, "xml").mkdirs();
            new File(target, "book").mkdirs();
            copy("/xml/ebook.xml", new File(target, "xml/main.xml"));
            copy("/xml/ebookEnd.xml", new File(target, "xml/ebookEnd.xml"));
            target = new File(target, "book/sample.ebk");
        }
        FileOutputStream out = new FileOutputStream(target);
        out.write(pictureBook(5, 176, 180));
        out.close();
    }
}
