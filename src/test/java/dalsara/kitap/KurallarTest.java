package dalsara.kitap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalsara.ui.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** İşlerin dayandığı kurallar: ders listesi, JSON, indirme klasörleri. */
class KurallarTest {

    @Test
    void derslerSinifaGore() {
        for (int s = 5; s <= 8; s++) {
            List<String> d = Kitabim.dersler(s);
            assertEquals(s == 8, d.contains("T.C. İnkılap Tarihi ve Atatürkçülük"));
            assertEquals(s != 8, d.contains("Sosyal Bilgiler"));
            assertEquals(s < 7, d.contains("Bilişim Teknolojileri ve Yazılım"));
            assertEquals(s >= 7, d.contains("Teknoloji ve Tasarım"));
            assertEquals(13, d.size());
        }
    }

    @Test
    void jsonOkuma() {
        Map<String, Object> m = Json.obj(Json.parse(
                " {\"b\": 1, \"a\": [true, false, null, -2.5e1, \"x\"], \"s\": \"\\\"\\\\\\/\\n\\u0131\", \"n\": null} "));
        assertEquals(List.of("b", "a", "s", "n"), new ArrayList<>(m.keySet()));
        assertEquals(1L, m.get("b"));
        assertEquals(Arrays.asList(true, false, null, -25.0, "x"), m.get("a"));
        assertEquals("\"\\/\nı", Json.str(m, "s"));
        assertEquals("", Json.str(m, "n"));
        assertEquals("", Json.str(m, "yok"));
        assertTrue(Json.bool(Map.of("x", true), "x"));
        assertFalse(Json.bool(Map.of("x", "true"), "x"));
    }

    @Test
    void jsonHatalari() {
        for (String s : new String[]{"", "{", "{\"a\":1,}", "[1 2]", "{\"a\" 1}", "tru", "\"abc", "{} x", "01", "<html>"}) {
            assertThrows(RuntimeException.class, () -> Json.parse(s), s);
        }
        assertThrows(RuntimeException.class, () -> Json.obj(Json.parse("[1]")));
        assertThrows(RuntimeException.class, () -> Json.obj(Json.parse("null")));
    }

    @Test
    void jsonYazma() {
        String s = "Kur'an \"a\" \\ \n\t\u0001ı";
        assertEquals("\"Kur'an \\\"a\\\" \\\\ \\n\\t\\u0001ı\"", Json.quote(s));
        assertEquals(s, Json.parse(Json.quote(s)));
    }

    @Test
    void indirmeKlasorleri() throws IOException {
        String eski = System.getProperty("user.home");
        Path ev = Files.createTempDirectory("ev");
        try {
            System.setProperty("user.home", ev.toString());
            assertEquals(ev.resolve("Kitaplarım").toFile(), Kitabim.downloadsDir(true));
            assertEquals(ev.toFile(), Kitabim.downloadsDir(false));
            for (String d : new String[]{"Belgeler", "Documents", "İndirilenler", "Downloads"}) {
                Files.createDirectories(ev.resolve(d));
            }
            assertEquals(ev.resolve("Belgeler/Kitaplarım").toFile(), Kitabim.downloadsDir(true));
            assertTrue(Files.isDirectory(ev.resolve("Belgeler/Kitaplarım")));
            assertEquals(ev.resolve("İndirilenler").toFile(), Kitabim.downloadsDir(false));
        } finally {
            System.setProperty("user.home", eski);
        }
    }
}
