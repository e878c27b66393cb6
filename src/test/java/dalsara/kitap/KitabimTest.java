package dalsara.kitap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** İşler: program Kitabim.main ile stubs/Site.java'ya karşı açılır, penceresi tıklanarak sürülür. */
class KitabimTest {

    static final String SITE = Kitabim.SITE;
    static final Path ACILAN = Path.of(System.getenv("ACILAN")); // src/test/sh/xdg-open yazar
    static Path ev;
    static Process site;
    static JFrame frame;

    @BeforeAll
    static void basla() throws Exception {
        ev = Files.createTempDirectory("ev");
        Files.createDirectories(ev.resolve("Documents"));
        Files.createDirectories(ev.resolve("Downloads"));
        System.setProperty("user.home", ev.toString());
        Files.deleteIfExists(ACILAN);
        siteyiBaslat();
        Kitabim.main(new String[0]);
        frame = (JFrame) ara("pencere", Frame.class, f -> "Kitabım Yanımda".equals(f.getTitle()));
    }

    @AfterAll
    static void bitir() {
        site.destroy();
    }

    @BeforeEach
    void bastan() throws Exception {
        tikla("Baştan");
        gor("Hangi sınıf?");
    }

    @Test
    void baslangic() throws Exception {
        gor("Kitabım Yanımda", "MEB ders kitabı ya da kaynak kitap", "Hangi sınıf?",
                "5. Sınıf", "6. Sınıf", "7. Sınıf", "8. Sınıf", "LGS yılı", "Baştan");
        assertFalse(var("Geri"));
        assertNotNull(frame.getIconImage());
    }

    @Test
    void sinifSecimi() throws Exception {
        tikla("8. Sınıf");
        gor("Hangi ders?", "T.C. İnkılap Tarihi ve Atatürkçülük", "Teknoloji ve Tasarım");
        assertFalse(yazilar().contains("Sosyal Bilgiler") || yazilar().contains("Bilişim"));
    }

    @Test
    void dersSecimi() throws Exception {
        sec(6, "Fen Bilimleri");
        gor("MEB KİTABI", "KAYNAK KİTAP");
    }

    @Test
    void mebKitabi() throws Exception {
        sec(5, "Matematik");
        AbstractButton meb = dugme("MEB KİTABI");
        assertTrue(edt(() -> { meb.doClick(); return metin(); })
                .contains("MEB 5. sınıf Matematik kitabı aranıyor"));
        gor("KİTABINIZ HAZIR", "Ortaokul Matematik 5 Ders Kitabı",
                "PDF'i indir ve aç", "Etkileşimli kitap", "MEB kitap sayfası");
        tikla("Baştan");
        sec(7, "Müzik");
        tikla("MEB KİTABI");
        gor("Doğrudan PDF bağlantısı bulunamadı", "MEB kitap portalını aç", "Tekrar ara");
    }

    @Test
    void kaynakKitap() throws Exception {
        sec(5, "Matematik");
        tikla("KAYNAK KİTAP");
        yaz("t");
        assertTrue(yazilar().contains("Yayınevinin adını yazın ya da seçin"));
        yaz("tudem");
        gor("İÇERİĞİNİZ BULUNDU", "Tudem Yayınları", "Akıllı tahta uygulaması",
                "Geliştiren: Tudem Eğitim Teknolojileri", "İşletim sistemime göre indir",
                "Pardus / ETAP", "Linux / Debian", "Windows", "Resmî sayfayı aç", "öğretmen hesabınızla");
        tikla("Geri");
        tikla("Bilfen");
        gor("İÇERİĞİNİZ BULUNDU", "Bilfen Yayınları", "Akıllı tahta içeriği");
        tikla("Geri");
        yaz("Yok");
        gor("İçerik bulunamadı", "bu sınıf ve ders için indirilebilir akıllı tahta içeriği bulunamadı");
        tikla("Başka yayınevi ara");
        gor("Yayınevinin adını yazın ya da seçin");
    }

    @Test
    void isletimSistemiDugmeleri() throws Exception {
        sec(6, "Matematik");
        tikla("KAYNAK KİTAP");
        yaz("Tudem Yayınları"); // yalnız Pardus dosyası var, sayfa yok
        gor("İÇERİĞİNİZ BULUNDU");
        assertTrue(dugme("Linux / Debian").isEnabled());
        assertTrue(dugme("İşletim sistemime göre indir").isEnabled());
        assertFalse(dugme("Windows").isEnabled());
    }

    @Test
    void indirVeAc() throws Exception {
        Path pdf = ev.resolve("Documents/Kitaplarım/MEB 5. Sınıf Matematik.pdf");
        Files.createDirectories(pdf.getParent());
        Files.writeString(pdf, "yarım"); // küçük dosya yeniden indirilir
        sec(5, "Matematik");
        tikla("MEB KİTABI");
        int once = acilan().size();
        tikla("PDF'i indir ve aç");
        assertTrue(yanitla(JOptionPane.OK_OPTION).contains("İndirildi ve açılıyor:\n" + pdf));
        assertTrue(Files.size(pdf) > 10_000);
        assertEquals(pdf.toString(), acildi(once));
        tikla("PDF'i indir ve aç"); // artık var: indirmeden açılır
        assertEquals(pdf.toString(), acildi(once + 1));
        assertFalse(edt(() -> ilk(JDialog.class, d -> true) != null));

        tikla("Baştan");
        sec(5, "Matematik");
        tikla("KAYNAK KİTAP");
        yaz("Tudem");
        tikla("Windows");
        Path exe = ev.resolve("Downloads/tudem-5-matematik.exe");
        assertTrue(yanitla(JOptionPane.OK_OPTION).contains(exe.toString()));
        assertEquals(exe.toString(), acildi(once + 2));
    }

    @Test
    void indirmeSecenekleri() throws Exception {
        Kitabim k = new Kitabim();
        int once = acilan().size();
        String sayfa = SITE + "/sayfa/bilfen-akilli-tahta";
        SwingUtilities.invokeLater(() -> k.download(sayfa, null, false)); // dosya değil: tarayıcıda
        assertEquals(sayfa, acildi(once));
        String yok = SITE + "/dosya/yok.pdf?v=2";
        SwingUtilities.invokeLater(() -> k.download(yok, null, false));
        String soru = yanitla(JOptionPane.YES_OPTION);
        assertTrue(soru.contains("404") && soru.contains("Tarayıcıda açılsın mı?"), soru);
        assertEquals(yok, acildi(once + 1));
        assertFalse(Files.exists(ev.resolve("Downloads/yok.pdf")));
    }

    @Test
    void baglantilar() throws Exception {
        sec(5, "Matematik");
        tikla("MEB KİTABI");
        int once = acilan().size();
        tikla("Etkileşimli kitap");
        assertEquals(SITE + "/sayfa/meb-5-matematik-etkilesimli", acildi(once));
        tikla("MEB kitap sayfası");
        assertEquals(SITE + "/sayfa/meb-5-matematik", acildi(once + 1));
    }

    @Test
    void siteUlasilamaz() throws Exception {
        sec(5, "Matematik");
        site.destroy();
        site.waitFor();
        tikla("MEB KİTABI");
        gor("Bir sorun oldu", "Okulun sitesine ulaşılamadı");
        URI u = URI.create(SITE);
        HttpServer bakim = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
        bakim.createContext("/", ex -> { ex.sendResponseHeaders(502, -1); ex.close(); });
        bakim.start();
        try {
            tikla("Tekrar dene");
            gor("Doğrudan PDF bağlantısı bulunamadı", "Sunucudan beklenmeyen yanıt (502).");
        } finally {
            bakim.stop(0);
            siteyiBaslat();
        }
    }

    @Test
    void gezinme() throws Exception {
        assertFalse(var("Geri"));
        sec(5, "Türkçe");
        tikla("MEB KİTABI");
        gor("5. Sınıf  \u203a  Türkçe  \u203a  MEB kitabı");
        tikla("Geri");
        gor("Hangi kitap?", "5. Sınıf  \u203a  Türkçe");
        AbstractButton meb = dugme("MEB KİTABI"), geri = dugme("Geri");
        SwingUtilities.invokeLater(() -> { meb.doClick(); geri.doClick(); });
        Thread.sleep(1500); // geç gelen yanıt düşürülür
        assertTrue(yazilar().contains("Hangi kitap?"));
        tikla("Baştan");
        gor("Hangi sınıf?", "Başlamak için sınıfınızı seçin");
        assertFalse(var("Geri"));
    }

    // yardımcılar

    static void siteyiBaslat() throws Exception {
        URI u = URI.create(SITE);
        site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "stubs/Site.java", String.valueOf(u.getPort()))
                .redirectErrorStream(true).redirectOutput(new File("target/site.log")).start();
        bekle("site", () -> {
            try (Socket s = new Socket(u.getHost(), u.getPort())) { return true; }
            catch (IOException e) { return false; }
        });
    }

    static void sec(int sinif, String ders) throws Exception {
        tikla(sinif + ". Sınıf");
        tikla(ders);
        gor("Hangi kitap?");
    }

    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<>(c);
        SwingUtilities.invokeLater(f);
        return f.get(20, TimeUnit.SECONDS);
    }

    static void bekle(String ne, Callable<Boolean> kosul) throws Exception {
        long son = System.currentTimeMillis() + 20_000;
        while (!kosul.call()) {
            assertTrue(System.currentTimeMillis() < son, ne + " beklenirken süre doldu");
            Thread.sleep(50);
        }
    }

    static List<Component> bilesenler(Component c) {
        List<Component> l = new ArrayList<>(List.of(c));
        if (c instanceof Container k) for (Component a : k.getComponents()) l.addAll(bilesenler(a));
        return l;
    }

    /** Açık pencerelerde görünen, koşula uyan ilk bileşen. */
    static <T> T ilk(Class<T> tur, Predicate<T> uyan) {
        for (Window w : Window.getWindows()) {
            for (Component c : bilesenler(w)) {
                if (c.isShowing() && tur.isInstance(c) && uyan.test(tur.cast(c))) return tur.cast(c);
            }
        }
        return null;
    }

    static <T> T ara(String ne, Class<T> tur, Predicate<T> uyan) throws Exception {
        AtomicReference<T> r = new AtomicReference<>();
        bekle(ne, () -> { r.set(edt(() -> ilk(tur, uyan))); return r.get() != null; });
        return r.get();
    }

    static String metin() {
        StringBuilder sb = new StringBuilder();
        for (Component c : bilesenler(frame)) {
            if (!c.isShowing()) continue;
            if (c instanceof JLabel l) sb.append(l.getText()).append('\n');
            if (c instanceof AbstractButton b) sb.append(b.getText()).append('\n');
        }
        return sb.toString();
    }

    static String yazilar() throws Exception {
        return edt(KitabimTest::metin);
    }

    static void gor(String... parcalar) throws Exception {
        bekle(String.join(" | ", parcalar), () -> {
            String y = yazilar();
            for (String p : parcalar) if (!y.contains(p)) return false;
            return true;
        });
    }

    static AbstractButton dugme(String yazi) throws Exception {
        return ara(yazi, AbstractButton.class, b -> b.getText().contains(yazi));
    }

    static boolean var(String yazi) throws Exception {
        return edt(() -> ilk(AbstractButton.class, b -> b.getText().contains(yazi)) != null);
    }

    static void tikla(String yazi) throws Exception {
        AbstractButton b = dugme(yazi);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Yayınevi alanına yazıp Enter'a basar. */
    static void yaz(String s) throws Exception {
        JTextField tf = ara("yayınevi alanı", JTextField.class, t -> true);
        edt(() -> { tf.setText(s); tf.postActionEvent(); return null; });
    }

    /** Açık iletiyi verilen düğmeyle kapatır, iletinin yazısını döndürür. */
    static String yanitla(int deger) throws Exception {
        JOptionPane p = ara("ileti", JOptionPane.class, o -> true);
        SwingUtilities.invokeLater(() -> p.setValue(deger));
        bekle("iletinin kapanması", () -> !edt(p::isShowing));
        return String.valueOf(p.getMessage());
    }

    static List<String> acilan() throws IOException {
        return Files.exists(ACILAN) ? Files.readAllLines(ACILAN) : List.of();
    }

    /** Sistemin açtığı (xdg-open'a verilen) sonraki dosya ya da bağlantı. */
    static String acildi(int once) throws Exception {
        bekle("açılması", () -> acilan().size() > once);
        return acilan().get(once);
    }
}
