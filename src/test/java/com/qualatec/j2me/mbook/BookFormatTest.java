/*
 * Builds book bytes with BookWriter and reads them back through Book.load or single Chapter
 * records. It checks chapter titles, the BookText of image pages, and the PageIndex offsets and
 * lengths. It also checks that a wrong signature is rejected and that section records are consumed
 * exactly.
 */
package com.qualatec.j2me.mbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The book format: Book.load, Chapter/Section records and the PageIndex tables. */
public class BookFormatTest
{
    /**
     * Loads a whole book from memory; the name "test" plays no part in any assertion.
     */
    private static Book load(byte[] bytes)
    {
        Book book = new Book("test");
        book.load(new DataInputStream(new ByteArrayInputStream(bytes)));
        return book;
    }

    @Test
    public void readsOneChapterPerPageAndTheIndex() throws IOException
    {
        // A null entry makes that page a text page, whose name becomes its title and which has no
        // bytes.
        byte[][] data = {{1, 2, 3}, null, {4, 5}};
        Book book = load(BookWriter.book(new String[] {"a.jpg", "Preface", "c.png"}, data));

        assertEquals(3, book.getChapterCount());
        // Image pages have a blank title, which reads as null; their name and index live in the
        // BookText.
        assertNull(book.getChapter(0).getText());
        BookText text = book.getChapter(0).getContent().getInfo();
        assertEquals("a.jpg", text.getText());
        assertEquals(0, text.getIndex());
        assertEquals("Preface", book.getChapter(1).getText());
        assertNull(book.getChapter(1).getContent().getInfo());
        assertEquals(2, book.getChapter(2).getContent().getInfo().getIndex());

        // getStart(i) and getLength(i) read slot i+1. Page 0 spans 0..3, page 1 is empty, and page
        // 2 starts at 3+0 = 3 with length 2.
        PageIndex index = book.getIndex();
        assertEquals(0, index.getStart(0));
        assertEquals(3, index.getLength(0));
        assertEquals(0, index.getLength(1));
        assertEquals(3, index.getStart(2));
        assertEquals(2, index.getLength(2));
        // Index -1 reaches slot 0, the total 3+0+2 = 5.
        assertEquals("slot 0 is all page bytes", 5, index.getLength(-1));
    }

    @Test
    public void indexPastTheLastPageGivesZero() throws IOException
    {
        // Page 0 has 1 byte, so page 1 starts at 1; indexes 2 and 7 lie past the last page and
        // give 0.
        Book book = load(BookWriter.book(new String[] {"a.jpg", "b.png"}, new byte[][] {{1}, {2, 3}}));
        PageIndex index = book.getIndex();
        assertEquals(1, index.getStart(1));
        assertEquals(0, index.getStart(2));
        assertEquals(0, index.getLength(2));
        assertEquals(0, index.getStart(7));
    }

    @Test
    public void rejectsAnotherSignature() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF("SOMETHING-ELSE");
        try
        {
            load(bytes.toByteArray());
            fail();
        }
        catch (Throwable e)
        {
            assertTrue(e instanceof IOException);
        }
    }

    @Test
    public void sectionPairsAreReadOnlyWhenBothPagesAreMinusOne() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only this record has start and end page -1, and it carries two pairs; the others write a
        // pair count of 0.
        BookWriter.section(out, 0, "", "a.png", -1, -1, new int[][] {{0, 2}, {4, 5}});
        BookWriter.section(out, 1, "Two", null, 3, 4, null);
        BookWriter.section(out, 2, "", "c.jpg", 5, 5, null);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Book book = new Book("x");

        assertEquals("a.png", new Chapter(book, in).getContent().getInfo().getText());
        assertEquals("Two", new Chapter(book, in).getText());
        Chapter third = new Chapter(book, in);
        assertEquals("c.jpg", third.getContent().getInfo().getText());
        // The index comes from the record's own index argument, 2.
        assertEquals(2, third.getContent().getInfo().getIndex());
        // Nothing may be left unread, so each of the three records must consume exactly the bytes
        // its writer produced.
        assertEquals(0, in.available());
    }

    @Test
    public void blankTitleIsNoTitle() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A whitespace-only title counts as blank once trimmed, so a BookText follows it and the
        // chapter gets no title.
        BookWriter.section(new DataOutputStream(bytes), 4, "   ", "d.jpg", 4, 4, null);
        Chapter chapter = new Chapter(new Book("x"), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertNull(chapter.getText());
        assertEquals("d.jpg", chapter.getContent().getInfo().getText());
    }
}
