/*
 * A Swing desktop app that walks a pupil from grade to subject to book type, then asks a web API
 * to find either the ministry textbook PDF or a publisher's smart-board content and offers
 * download and open buttons. Each screen is a Runnable that rebuilds the central stage panel and
 * reads the shared selection fields sinif, ders and tur, which it partly resets. go pushes the
 * screen being left onto a history stack, and the back button pops it. Lookups run asynchronously
 * on the HTTP client and return to the event thread, where a result is dropped if the user has
 * since moved to another screen. Downloads run in a SwingWorker behind a modal progress dialog,
 * write a temporary file and then rename it.
 */
package dalsara.kitap;

import dalsara.ui.Json;
import dalsara.ui.Kit;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Every method that touches Swing components is reached on the event dispatch thread: main uses
 * invokeLater, listeners run there, lookup callbacks are posted with invokeLater and SwingWorker
 * calls process and done there.
 */
public final class Kitabim {

    /**
     * Base address of the lookup API, read once at class load. An unset or empty ARX_SITE variable
     * falls back to the built-in default, so a change needs a restart.
     */
    static final String SITE =
            Optional.ofNullable(System.getenv("ARX_SITE"))
                    .filter(s -> !s.isEmpty())
                    .orElse("https://www.site.example");

    /** Hızlı seçim için gösterilen yayınevi düğmeleri. */
    static final String[] POPULER = {
        "Startfen", "Tudem", "Bilfen", "Hız", "Ata", "Fenomen", "Paraf",
        "Yanıt", "Nartest", "Ankara Yayıncılık", "Limit", "Kurmay", "Tonguç",
        "Model", "Zeka Küpü", "Arı Yayıncılık"
    };

    /**
     * One client serves both the asynchronous API lookups and the blocking downloads inside the
     * worker. Redirects are followed so that redirecting download links resolve. The 15-second
     * limit covers only connecting; each request sets its own overall timeout of 90 seconds or 20
     * minutes.
     */
    final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    JFrame frame;
    JPanel stage;
    JLabel crumbs;
    Kit.Btn back;

    /**
     * Chosen grade; 0 means none yet, and crumb then leaves it out.
     */
    int sinif;
    String ders;
    String tur; // "meb" | "kaynak"
    /**
     * Screens left behind by go, most recent on top. goBack pops from here.
     */
    final Deque<Runnable> history = new ArrayDeque<>();
    /**
     * Screen now shown. It also serves as the generation token that lets async lookups detect the
     * user has moved on.
     */
    Runnable current;

    /**
     * Builds a fresh list on each call. It is wrapped in an ArrayList because the fixed-size list
     * from Arrays.asList would throw on remove. Exactly one of the 14 entries is removed for any
     * grade, so 13 remain. For grade 8, İnkılap Tarihi replaces Sosyal Bilgiler and Bilişim is
     * dropped. For grade 5, Sosyal Bilgiler and Bilişim stay and Teknoloji ve Tasarım is dropped.
     */
    static List<String> dersler(int sinif) {
        List<String> l = new ArrayList<>(Arrays.asList(
                "Türkçe", "Matematik", "Fen Bilimleri",
                sinif == 8 ? "T.C. İnkılap Tarihi ve Atatürkçülük" : "Sosyal Bilgiler",
                "İngilizce", "Din Kültürü ve Ahlak Bilgisi",
                "Görsel Sanatlar", "Müzik",
                "Bilişim Teknolojileri ve Yazılım", "Teknoloji ve Tasarım",
                "Beden Eğitimi ve Spor", "Kur'an-ı Kerim",
                "Peygamberimizin Hayatı", "Temel Dinî Bilgiler"));
        if (sinif >= 7) l.remove("Bilişim Teknolojileri ve Yazılım");
        if (sinif < 7) l.remove("Teknoloji ve Tasarım");
        return l;
    }

    /**
     * The push happens before the new screen runs, because the screen's setStage call decides the
     * back button's visibility from history. The very first call, with current null, pushes
     * nothing, so the start screen shows no back button.
     */
    void go(Runnable screen) {
        if (current != null) history.push(current);
        current = screen;
        screen.run();
    }

    /**
     * The popped screen is rebuilt from scratch, and screens clear the choices below them
     * (screenDers clears ders and tur), so going back drops later selections. On empty history
     * this does nothing.
     */
    void goBack() {
        if (history.isEmpty()) return;
        current = history.pop();
        current.run();
    }

    /**
     * Replaces the whole body. revalidate then repaint are needed because children change after
     * the panel has been laid out; without them the old content can stay on screen.
     */
    void setStage(JComponent body, String crumb) {
        stage.removeAll();
        stage.add(body, BorderLayout.CENTER);
        crumbs.setText(crumb);
        back.setVisible(!history.isEmpty());
        stage.revalidate();
        stage.repaint();
    }

    /**
     * Example: grade 7, Matematik, tur "meb" gives "7. Sınıf  ›  Matematik  ›  MEB kitabı". With
     * no grade and no subject it returns the start prompt instead of an empty string.
     */
    String crumb() {
        StringBuilder sb = new StringBuilder();
        if (sinif > 0) sb.append(sinif).append(". Sınıf");
        if (ders != null) sb.append("  \u203a  ").append(ders);
        if (tur != null) {
            sb.append("  \u203a  ").append("meb".equals(tur) ? "MEB kitabı" : "Kaynak kitap");
        }
        return sb.length() == 0 ? "Başlamak için sınıfınızı seçin" : sb.toString();
    }

    JPanel titled(String title, JComponent body) {
        JPanel p = new JPanel(new BorderLayout(0, Kit.px(16)));
        p.setOpaque(false);
        p.add(Kit.label(title, Font.BOLD, 24, Kit.FG), BorderLayout.NORTH);
        p.add(body, BorderLayout.CENTER);
        return p;
    }

    /**
     * title and sub go into the HTML as they are, so any markup in them is rendered. A null sub
     * omits the second line entirely.
     */
    Kit.Btn choice(String title, String sub, Color fill, Color fg, Runnable act) {
        String html = "<html><div style='text-align:center'>"
                + "<span style='font-size:" + Kit.px(26) + "px'><b>" + title + "</b></span>"
                + (sub == null ? "" : "<br><span style='font-size:" + Kit.px(13) + "px'>" + sub + "</span>")
                + "</div></html>";
        Kit.Btn b = new Kit.Btn(html, null, fill, fg, 16);
        b.setBorder(new EmptyBorder(Kit.px(22), Kit.px(14), Kit.px(22), Kit.px(14)));
        b.addActionListener(e -> act.run());
        return b;
    }

    // ekranlar

    void screenSinif() {
        // The root screen clears every selection, so reaching it by back or by reset starts fresh.
        sinif = 0; ders = null; tur = null;
        JPanel row = new JPanel(new GridLayout(1, 4, Kit.px(14), 0));
        row.setOpaque(false);
        // Grades 5 to 8. The copy sn exists because the lambda cannot capture the changing loop
        // variable s.
        for (int s = 5; s <= 8; s++) {
            final int sn = s;
            row.add(choice(s + ". Sınıf", s == 8 ? "LGS yılı" : "Ortaokul",
                    Kit.PAPER, Kit.NAVY, () -> { sinif = sn; go(this::screenDers); }));
        }
        JPanel g = new JPanel(new BorderLayout());
        g.setOpaque(false);
        g.add(row, BorderLayout.NORTH);
        setStage(titled("Hangi sınıf?", g), crumb());
    }

    void screenDers() {
        // Clears later choices so the crumb shows only the grade when this screen is revisited.
        ders = null; tur = null;
        JPanel grid = new JPanel(new GridLayout(0, 3, Kit.px(12), Kit.px(12)));
        grid.setOpaque(false);
        for (String d : dersler(sinif)) {
            Kit.Btn b = new Kit.Btn(d, null, Kit.PAPER, Kit.NAVY, 14);
            b.setFont(Kit.font(Font.BOLD, 17));
            b.setBorder(new EmptyBorder(Kit.px(18), Kit.px(12), Kit.px(18), Kit.px(12)));
            b.addActionListener(e -> { ders = d; go(this::screenTur); });
            grid.add(b);
        }
        // The scroll pane and its viewport are made transparent so the page background shows
        // behind the grid. The unit increment sets the mouse-wheel step.
        JScrollPane sp = new JScrollPane(grid);
        sp.setBorder(null);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.getVerticalScrollBar().setUnitIncrement(Kit.px(24));
        setStage(titled("Hangi ders?", sp), crumb());
    }

    void screenTur() {
        // tur is set only by the button pressed here, so returning to this screen clears it.
        tur = null;
        JPanel row = new JPanel(new GridLayout(1, 2, Kit.px(16), 0));
        row.setOpaque(false);
        row.add(choice("MEB KİTABI", "Bakanlığın ders kitabı (PDF)", Kit.RED, Color.WHITE,
                () -> { tur = "meb"; go(this::screenMeb); }));
        row.add(choice("KAYNAK KİTAP", "Yayınevinin akıllı tahta içeriği", Kit.NAVY, Color.WHITE,
                () -> { tur = "kaynak"; go(this::screenYayinevi); }));
        JPanel g = new JPanel(new BorderLayout(0, Kit.px(16)));
        g.setOpaque(false);
        g.add(row, BorderLayout.NORTH);
        JLabel tip = Kit.label("Türkiye Yüzyılı Maarif Modeli'ne uygun güncel kitaplar aranır.",
                Font.BOLD, 15, new Color(0x6B4E00));
        tip.setHorizontalAlignment(SwingConstants.CENTER);
        tip.setOpaque(true);
        tip.setBackground(new Color(0xFFF4CC));
        tip.setBorder(new EmptyBorder(Kit.px(12), Kit.px(12), Kit.px(12), Kit.px(12)));
        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(tip, BorderLayout.NORTH);
        g.add(south, BorderLayout.CENTER);
        setStage(titled("Hangi kitap?", g), crumb());
    }

    void screenYayinevi() {
        JPanel g = new JPanel(new BorderLayout(0, Kit.px(14)));
        g.setOpaque(false);

        JTextField tf = new JTextField();
        tf.setFont(Kit.font(Font.PLAIN, 20));
        tf.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Kit.LINE, Kit.px(2), true),
                new EmptyBorder(Kit.px(12), Kit.px(14), Kit.px(12), Kit.px(14))));
        Kit.Btn ara = new Kit.Btn("Ara", Kit.Ico.SEARCH, Kit.RED, Color.WHITE, 12);
        // Shared by the button and by Enter in the field. Text shorter than 2 characters after
        // trimming is ignored. q is captured, so back and retry repeat the same search.
        Runnable run = () -> {
            String q = tf.getText().trim();
            if (q.length() >= 2) go(() -> screenKaynak(q));
        };
        ara.addActionListener(e -> run.run());
        tf.addActionListener(e -> run.run());
        JPanel inner = new JPanel(new BorderLayout(Kit.px(10), 0));
        inner.setOpaque(false);
        inner.add(tf, BorderLayout.CENTER);
        inner.add(ara, BorderLayout.EAST);
        g.add(inner, BorderLayout.NORTH);

        JPanel pop = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(8), Kit.px(8)));
        pop.setOpaque(false);
        for (String y : POPULER) {
            Kit.Btn b = new Kit.Btn(y, null, Kit.PAPER, Kit.NAVY, 20);
            b.setFont(Kit.font(Font.PLAIN, 15));
            b.setBorder(new EmptyBorder(Kit.px(8), Kit.px(14), Kit.px(8), Kit.px(14)));
            // Popular names get " Yayınları" appended, so "Tudem" searches for "Tudem Yayınları".
            b.addActionListener(e -> go(() -> screenKaynak(y + " Yayınları")));
            pop.add(b);
        }
        g.add(pop, BorderLayout.CENTER);

        setStage(titled("Yayınevinin adını yazın ya da seçin", g), crumb());
        // Deferred so the focus request runs after the new stage has been laid out and shown.
        SwingUtilities.invokeLater(tf::requestFocusInWindow);
    }

    JComponent loading(String msg) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setOpaque(false);
        // Each spinner owns a Timer that repaints every 30 ms. removeNotify stops it when setStage
        // removes the panel; otherwise the timer would keep repainting a detached component.
        JComponent spin = new JComponent() {
            final long t0 = System.currentTimeMillis();
            final Timer tick = new Timer(30, e -> repaint());
            { tick.start(); setPreferredSize(new Dimension(Kit.px(64), Kit.px(64))); }
            @Override public void removeNotify() { tick.stop(); super.removeNotify(); }
            @Override protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                int sz = Kit.px(56);
                // Centers the 56-unit circle within whatever size the layout gives the component.
                int x = (getWidth() - sz) / 2, y = (getHeight() - sz) / 2;
                g.setStroke(new BasicStroke(Kit.px(6), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(Kit.LINE);
                g.drawOval(x, y, sz, sz);
                g.setColor(Kit.RED);
                // Elapsed milliseconds divided by 3, modulo 360, gives one full turn every 1080
                // ms; at 450 ms the angle is 150. Java2D measures arc angles counterclockwise, so
                // a falling negative start angle turns the arc clockwise.
                int ang = (int) ((System.currentTimeMillis() - t0) / 3 % 360);
                g.drawArc(x, y, sz, sz, -ang, 90);
                g.dispose();
            }
        };
        JPanel col = new JPanel(new BorderLayout(0, Kit.px(14)));
        col.setOpaque(false);
        col.add(spin, BorderLayout.NORTH);
        JLabel lb = Kit.label("<html><div style='text-align:center'>" + msg
                + "<br><span style='color:#7b879a'>Yapay zekâ resmî siteleri tarıyor…</span></div></html>",
                Font.PLAIN, 17, Kit.FG);
        lb.setHorizontalAlignment(SwingConstants.CENTER);
        col.add(lb, BorderLayout.CENTER);
        p.add(col);
        return p;
    }

    /**
     * POSTs the JSON body to /api/kitap with a 90-second limit. The body is parsed whatever the
     * HTTP status. If parsing or conversion to a map throws a RuntimeException, the result is a
     * map holding only "hata" with the status code. Transport failures complete the future
     * exceptionally instead, and callers handle them.
     */
    CompletableFuture<Map<String, Object>> api(String body) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(SITE + "/api/kitap"))
                .timeout(Duration.ofSeconds(90))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(resp -> {
                    Map<String, Object> out;
                    try { out = Json.obj(Json.parse(resp.body())); }
                    catch (RuntimeException ex) {
                        out = new HashMap<>();
                        out.put("hata", "Sunucudan beklenmeyen yanıt (" + resp.statusCode() + ").");
                    }
                    return out;
                });
    }

    /**
     * Joins type, grade and subject, for example "meb|7|Matematik".
     */
    String cacheKey() { return tur + "|" + sinif + "|" + ders; }

    void screenMeb() {
        setStage(loading("MEB " + sinif + ". sınıf " + ders + " kitabı aranıyor…"), crumb());
        // The body is built by hand: the grade is an int and needs no quoting, while the subject
        // goes through Json.quote.
        String body = "{\"tur\":\"meb\",\"sinif\":" + sinif + ",\"ders\":" + Json.quote(ders) + "}";
        // Captures the screen now shown. The callback compares it with current to detect that the
        // user navigated away while the request ran.
        Runnable gen = current;
        api(body).whenComplete((d, e) -> SwingUtilities.invokeLater(() -> {
            // A stale result is dropped silently, so a late reply never overwrites the screen the
            // user moved to.
            if (current != gen) return;
            // e is non-null only for network-level failures, because api already turns unreadable
            // replies into a map with "hata".
            if (e != null) { showError("Okulun sitesine ulaşılamadı. İnternet bağlantısını kontrol edin.", this::screenMeb); return; }
            showMeb(d);
        }));
    }

    void screenKaynak(String yayinevi) {
        setStage(loading("<b>" + yayinevi + "</b> için " + sinif + ". sınıf " + ders
                + " içeriği aranıyor…"), crumb());
        // Same request shape as the MEB lookup, plus the quoted publisher name.
        String body = "{\"tur\":\"kaynak\",\"sinif\":" + sinif + ",\"ders\":" + Json.quote(ders)
                + ",\"yayinevi\":" + Json.quote(yayinevi) + "}";
        Runnable gen = current;
        api(body).whenComplete((d, e) -> SwingUtilities.invokeLater(() -> {
            if (current != gen) return;
            // The retry lambda captures yayinevi, so it repeats the same search.
            if (e != null) { showError("Okulun sitesine ulaşılamadı. İnternet bağlantısını kontrol edin.", () -> screenKaynak(yayinevi)); return; }
            showKaynak(d, yayinevi);
        }));
    }

    /**
     * The retry button calls its Runnable directly, not through go. No history entry is added and
     * current stays the same, so the retried lookup's generation check still passes.
     */
    void showError(String msg, Runnable retry) {
        JPanel p = new JPanel(new BorderLayout(0, Kit.px(14)));
        p.setOpaque(false);
        JLabel m = Kit.label("<html>" + msg + "</html>", Font.PLAIN, 17, new Color(0x9F1239));
        m.setOpaque(true);
        m.setBackground(new Color(0xFFF1F2));
        m.setBorder(new EmptyBorder(Kit.px(14), Kit.px(16), Kit.px(14), Kit.px(16)));
        p.add(m, BorderLayout.NORTH);
        Kit.Btn again = new Kit.Btn("Tekrar dene", Kit.Ico.RESET, Kit.RED, Color.WHITE);
        again.addActionListener(e -> retry.run());
        JPanel w = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        w.setOpaque(false);
        w.add(again);
        p.add(w, BorderLayout.CENTER);
        setStage(titled("Bir sorun oldu", p), crumb());
    }

    /** Kitap kapağı çizimi: üst yazı, sınıf ve ders adı. */
    JComponent cover(String ust, String altDers, Color a, Color b) {
        // The cover reads the sinif field at paint time, so it always shows the grade selected
        // when it repaints. Painting order matters because each layer overdraws the last: offset
        // shadow, gradient body, darker spine band, faint highlight circle, then the text.
        return new JComponent() {
            { setPreferredSize(new Dimension(Kit.px(190), Kit.px(260))); }
            @Override protected void paintComponent(Graphics g0) {
                Graphics2D g = (Graphics2D) g0.create();
                Kit.aa(g);
                // Leaves a 10-unit margin so the shadow, drawn offset by 6 and 8, stays inside the
                // component.
                int w = getWidth() - Kit.px(10), h = getHeight() - Kit.px(10);
                g.setColor(new Color(0, 0, 0, 40));
                g.fill(new RoundRectangle2D.Float(Kit.px(6), Kit.px(8), w, h, Kit.px(10), Kit.px(10)));
                g.setPaint(new GradientPaint(0, 0, a, w, h, b));
                g.fill(new RoundRectangle2D.Float(0, 0, w, h, Kit.px(10), Kit.px(10)));
                g.setColor(new Color(0, 0, 0, 50));
                g.fillRect(0, Kit.px(4), Kit.px(14), h - Kit.px(8));
                g.setColor(new Color(255, 255, 255, 25));
                g.fillOval(w - Kit.px(120), -Kit.px(60), Kit.px(180), Kit.px(180));
                g.setColor(Color.WHITE);
                g.setFont(Kit.font(Font.BOLD, 11));
                // The Turkish locale upper-cases "i" to "İ", matching the Turkish subject and
                // publisher names.
                center(g, ust.toUpperCase(new Locale("tr")), w, Kit.px(34));
                g.setFont(Kit.font(Font.BOLD, 72));
                center(g, String.valueOf(sinif), w, Kit.px(130));
                g.setFont(Kit.font(Font.BOLD, 12));
                center(g, "SINIF", w, Kit.px(150));
                g.setFont(Kit.font(Font.BOLD, 16));
                int y = Kit.px(190);
                // The subject is wrapped at 16 characters, and at most three lines are drawn, 20
                // units apart.
                for (String ln : wrap(altDers.toUpperCase(new Locale("tr")), 16)) {
                    center(g, ln, w, y); y += Kit.px(20);
                }
                g.setFont(Kit.font(Font.PLAIN, 10));
                center(g, "MAARİF MODELİ", w, h - Kit.px(16));
                g.dispose();
            }
        };
    }

    /**
     * Centers within w, the cover width without the shadow margin, rather than the component
     * width, then shifts right by a fixed Kit.px(6). y is the text baseline.
     */
    static void center(Graphics2D g, String s, int w, int y) {
        g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2 + Kit.px(6), y);
    }

    /**
     * Greedy word wrap. A line is flushed when the next word plus a space would exceed max, and a
     * word longer than max stays whole on its own line. Example with max 16, "BEDEN EĞİTİMİ VE
     * SPOR": BEDEN (5), then EĞİTİMİ gives 13, then VE gives exactly 16, which is not over, then
     * SPOR would give 21, so the result is "BEDEN EĞİTİMİ VE" and "SPOR". Only the first three
     * lines are returned.
     */
    static List<String> wrap(String s, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String w : s.split(" ")) {
            if (sb.length() + w.length() + 1 > max && sb.length() > 0) {
                out.add(sb.toString()); sb = new StringBuilder();
            }
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        if (sb.length() > 0) out.add(sb.toString());
        return out.subList(0, Math.min(3, out.size()));
    }

    /**
     * The cover sits in the NORTH of its own panel, so it keeps its preferred height instead of
     * stretching to the body's height.
     */
    JPanel result(JComponent cover, JComponent body) {
        JPanel g = new JPanel(new BorderLayout(Kit.px(28), 0));
        g.setOpaque(false);
        JPanel left = new JPanel(new BorderLayout());
        left.setOpaque(false);
        left.add(cover, BorderLayout.NORTH);
        g.add(left, BorderLayout.WEST);
        g.add(body, BorderLayout.CENTER);
        return g;
    }

    JPanel column() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        return p;
    }

    /**
     * BoxLayout stretches a component up to its maximum size. Capping the height at the preferred
     * height, read at the time of adding, keeps rows from growing tall. A common left alignment
     * keeps mixed components from shifting sideways. A 10-unit strut follows each component.
     */
    void add(JPanel col, JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
        col.add(c);
        col.add(Box.createVerticalStrut(Kit.px(10)));
    }

    /**
     * Reads the reply keys bulundu, pdf, sayfa, etkilesimli, kitapAdi and hata. When found, only
     * links that are non-empty get buttons. When not found, it shows the error, a portal link and
     * a retry. The cover always uses the ministry colours.
     */
    void showMeb(Map<String, Object> d) {
        JPanel col = column();
        String hata = Json.str(d, "hata");
        boolean bulundu = Json.bool(d, "bulundu");
        String pdf = Json.str(d, "pdf"), sayfa = Json.str(d, "sayfa");
        String etk = Json.str(d, "etkilesimli");
        if (bulundu) {
            add(col, okLabel("KİTABINIZ HAZIR"));
            add(col, Kit.label("<html>MEB " + sinif + ". SINIF " + ders.toUpperCase(new Locale("tr")) + " DERS KİTABI</html>",
                    Font.BOLD, 24, Kit.NAVY));
            String ad = Json.str(d, "kitapAdi");
            if (!ad.isEmpty()) add(col, Kit.label(ad, Font.PLAIN, 15, Kit.MUTED));
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(10), 0));
            row.setOpaque(false);
            if (!pdf.isEmpty()) {
                Kit.Btn dl = new Kit.Btn("PDF'i indir ve aç", Kit.Ico.DOWNLOAD, Kit.RED, Color.WHITE);
                // A fixed file name and okulKitabi true mean the PDF goes to the library folder,
                // and a later click reopens the saved copy instead of downloading again.
                dl.addActionListener(e -> download(pdf, "MEB " + sinif + ". Sınıf " + ders + ".pdf", true));
                row.add(dl);
            }
            if (!etk.isEmpty()) row.add(linkBtn("Etkileşimli kitap", etk));
            if (!sayfa.isEmpty()) row.add(linkBtn("MEB kitap sayfası", sayfa));
            add(col, row);
            add(col, Kit.label("Kaynak: resmî MEB sitesi", Font.PLAIN, 13, Kit.MUTED));
        } else {
            add(col, Kit.label("Doğrudan PDF bağlantısı bulunamadı", Font.BOLD, 15, new Color(0xB45309)));
            add(col, Kit.label("<html>MEB " + sinif + ". SINIF " + ders.toUpperCase(new Locale("tr")) + " DERS KİTABI</html>",
                    Font.BOLD, 24, Kit.NAVY));
            if (!hata.isEmpty()) add(col, Kit.label("<html>" + hata + "</html>", Font.PLAIN, 15, new Color(0x9F1239)));
            add(col, Kit.label("<html>Kitap MEB'in Maarif Modeli portalında; sınıf ve ders seçerek açabilirsiniz.</html>",
                    Font.PLAIN, 15, Kit.MUTED));
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, Kit.px(10), 0));
            row.setOpaque(false);
            row.add(linkBtn("MEB kitap portalını aç", "https://tymm.meb.gov.tr/ders-kitaplari/temel-egitim"));
            Kit.Btn again = new Kit.Btn("Tekrar ara", Kit.Ico.RESET, Kit.PAPER2, Kit.NAVY);
            // Retries by calling screenMeb directly. current is unchanged, so the new lookup's
            // result is accepted and no history entry is added.
            again.addActionListener(e -> screenMeb());
            row.add(again);
            add(col, row);
        }
        setStage(result(cover("T.C. Millî Eğitim Bakanlığı", ders, Kit.RED, Kit.NAVY), col), crumb());
    }

    void showKaynak(Map<String, Object> d, String yayinevi) {
        JPanel col = column();
        boolean bulundu = Json.bool(d, "bulundu");
        // The publisher name from the reply wins; if it is empty, the name the user searched for
        // is used.
        String yy = Json.str(d, "yayinevi").isEmpty() ? yayinevi : Json.str(d, "yayinevi");
        if (bulundu) {
            Map<String, String> dl = new LinkedHashMap<>();
            String sayfa = Json.str(d, "sayfa");
            // Fallbacks per platform: pardus takes pardus, then linux, then the page; linux takes
            // linux, then pardus, then the page; windows takes windows, then the page. Example: a
            // reply with only linux and sayfa gives both Linux-family buttons the linux link,
            // while Windows gets the page, which download opens in the browser unless its path
            // ends in a file extension.
            dl.put("pardus", first(Json.str(d, "pardus"), Json.str(d, "linux"), sayfa));
            dl.put("linux", first(Json.str(d, "linux"), Json.str(d, "pardus"), sayfa));
            dl.put("windows", first(Json.str(d, "windows"), sayfa));

            add(col, okLabel("İÇERİĞİNİZ BULUNDU"));
            add(col, Kit.label("<html>" + yy + "</html>", Font.BOLD, 24, Kit.NAVY));
            String icerik = Json.str(d, "icerik");
            add(col, Kit.label(sinif + ". Sınıf " + ders + (icerik.isEmpty() ? "" : " · " + icerik),
                    Font.PLAIN, 15, Kit.MUTED));
            String g = Json.str(d, "gelistirici");
            if (!g.isEmpty()) add(col, Kit.label("Geliştiren: " + g, Font.PLAIN, 15, Kit.MUTED));

            Kit.Btn sist = new Kit.Btn("İşletim sistemime göre indir (" + osName() + ")",
                    Kit.Ico.DOWNLOAD, Kit.GREEN, Color.WHITE);
            // osKey returns one of the three map keys, so this is never null. It is empty only
            // when every fallback was empty, and then the button is disabled.
            String osu = dl.get(osKey());
            sist.setEnabled(!osu.isEmpty());
            // name null makes download derive the file name from the URL. okulKitabi false sends
            // the file to the downloads folder and never reuses an earlier copy.
            sist.addActionListener(e -> download(osu, null, false));
            add(col, sist);

            JPanel all = new JPanel(new GridLayout(1, 3, Kit.px(10), 0));
            all.setOpaque(false);
            all.setPreferredSize(new Dimension(Kit.px(560), Kit.px(52)));
            String[][] etiket = {
                {"pardus", "Pardus / ETAP"}, {"linux", "Linux / Debian"},
                {"windows", "Windows"}
            };
            for (String[] et : etiket) {
                String url = dl.get(et[0]);
                Kit.Btn b = new Kit.Btn(et[1], null, Kit.NAVY, Color.WHITE);
                b.setEnabled(!url.isEmpty());
                b.addActionListener(e -> download(url, null, false));
                all.add(b);
            }
            add(col, all);
            if (!sayfa.isEmpty()) add(col, linkBtn("Resmî sayfayı aç", sayfa));
            String not = Json.str(d, "not");
            if (!not.isEmpty()) add(col, Kit.label("<html>" + not + "</html>", Font.PLAIN, 14, Kit.MUTED));
        } else {
            add(col, Kit.label("İçerik bulunamadı", Font.BOLD, 15, new Color(0xB45309)));
            add(col, Kit.label("<html>" + yy + " · " + sinif + ". Sınıf " + ders + "</html>",
                    Font.BOLD, 22, Kit.NAVY));
            String hata = Json.str(d, "hata");
            add(col, Kit.label("<html>" + (hata.isEmpty()
                    ? "Yayınevinin resmî sitesinde bu sınıf ve ders için indirilebilir akıllı tahta içeriği bulunamadı. Adı farklı yazarak tekrar deneyin."
                    : hata) + "</html>", Font.PLAIN, 15, Kit.MUTED));
            Kit.Btn ara = new Kit.Btn("Başka yayınevi ara", Kit.Ico.SEARCH, Kit.RED, Color.WHITE);
            // The previous screen on the stack is the publisher search screen that pushed this
            // search, so this returns there with the selections kept.
            ara.addActionListener(e -> goBack());
            add(col, ara);
        }
        setStage(result(cover(yy, ders, Kit.BLUE, Kit.NAVY), col), crumb());
    }

    static JLabel okLabel(String s) {
        JLabel l = Kit.label(s, Font.BOLD, 15, Kit.GREEN);
        l.setIcon(Kit.icon(Kit.Ico.CHECK, 18, Kit.GREEN));
        return l;
    }

    /**
     * Returns the first non-null, non-empty argument, or "" if none exists, so the link map above
     * never holds null.
     */
    static String first(String... ss) {
        for (String s : ss) if (s != null && !s.isEmpty()) return s;
        return "";
    }

    /** Çalışılan işletim sistemine göre indirme bağlantısının anahtarı. */
    static String osKey() {
        // Windows is checked first. Otherwise /etc/os-release is read on every call and matched
        // without regard to case against "pardus" or "etap". A missing or unreadable file falls
        // back to "linux".
        if (Kit.isWindows()) return "windows";
        try {
            String rel = new String(Files.readAllBytes(Paths.get("/etc/os-release")),
                    StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            if (rel.contains("pardus") || rel.contains("etap")) return "pardus";
        } catch (IOException ignored) {}
        return "linux";
    }

    static String osName() {
        // Goes through osKey, so the release file is read again here.
        return switch (osKey()) {
            case "windows" -> "Windows";
            case "pardus" -> "Pardus";
            default -> "Linux";
        };
    }

    Kit.Btn linkBtn(String text, String url) {
        Kit.Btn b = new Kit.Btn(text, Kit.Ico.OPEN, Kit.PAPER2, Kit.NAVY);
        b.addActionListener(e -> openUrl(url));
        return b;
    }

    /**
     * Tries the desktop browser integration first. If it is unsupported or throws, it falls back
     * to a shell command. The empty "" argument to start is the window title, so the URL is not
     * taken as the title. All failures are swallowed, so nothing is reported if neither route
     * works.
     */
    static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                return;
            }
        } catch (Exception ignored) {}
        try { // Desktop desteklenmiyorsa sistem komutuyla aç
            new ProcessBuilder(Kit.isWindows()
                    ? new String[]{"cmd", "/c", "start", "", url}
                    : new String[]{"xdg-open", url}).start();
        } catch (IOException ignored) {}
    }

    /**
     * Same two-step approach as openUrl, but for a local file, using the absolute path for the
     * command-line fallback.
     */
    static void openFile(File f) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
                return;
            }
        } catch (Exception ignored) {}
        try {
            new ProcessBuilder(Kit.isWindows()
                    ? new String[]{"cmd", "/c", "start", "", f.getAbsolutePath()}
                    : new String[]{"xdg-open", f.getAbsolutePath()}).start();
        } catch (IOException ignored) {}
    }

    /**
     * With library true, a "Kitaplarım" folder is created under the first existing of Belgeler or
     * Documents, otherwise directly under home; the result of mkdirs is not checked. With library
     * false, the first existing of İndirilenler or Downloads is used, else home itself.
     */
    static File downloadsDir(boolean library) {
        File home = new File(System.getProperty("user.home"));
        if (library) {
            for (String n : new String[]{"Belgeler", "Documents"}) {
                File dir = new File(home, n);
                if (dir.isDirectory()) {
                    File f = new File(dir, "Kitaplarım");
                    f.mkdirs();
                    return f;
                }
            }
            File f = new File(home, "Kitaplarım");
            f.mkdirs();
            return f;
        }
        for (String n : new String[]{"İndirilenler", "Downloads"}) {
            File dir = new File(home, n);
            if (dir.isDirectory()) return dir;
        }
        return home;
    }

    /** Dosyayı indirip açar; okul kitabı zaten indirilmişse doğrudan açar. */
    void download(String url, String name, boolean okulKitabi) {
        // Strips the query and fragment and lowercases before the extension test, so
        // ".../Kitap.PDF?v=2" becomes ".../kitap.pdf" and matches.
        String temiz = url.toLowerCase(Locale.ROOT).split("[?#]")[0];
        // Only URLs ending in one of the listed file types are downloaded. Anything else, such as
        // a plain web page, goes to the browser.
        if (!temiz.matches(".*\\.(pdf|deb|exe|msi|zip|appimage|gz|xz|rpm)$")) {
            openUrl(url); // indirilebilir dosya değil - tarayıcıda aç
            return;
        }
        // The derived name is the last path segment of the stripped, lowercased URL.
        if (name == null) name = temiz.substring(temiz.lastIndexOf('/') + 1);
        File dir = downloadsDir(okulKitabi);
        // Replaces characters that Windows forbids in file names with '-', so "a/b:c" becomes
        // "a-b-c".
        File hedef = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "-"));
        // Reuse applies only to school books whose saved file exists and is over 10,000 bytes.
        // Smaller files are downloaded again.
        if (okulKitabi && hedef.isFile() && hedef.length() > 10_000) {
            openFile(hedef);
            return;
        }

        // The dialog is modal: setVisible(true) at the end blocks until done disposes it. That is
        // why worker.execute must come first; called afterwards, the worker would never start.
        JDialog dlg = new JDialog(frame, "İndiriliyor", true);
        JProgressBar bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        bar.setPreferredSize(new Dimension(Kit.px(420), Kit.px(28)));
        JPanel body = new JPanel(new BorderLayout(0, Kit.px(12)));
        body.setBorder(new EmptyBorder(Kit.px(20), Kit.px(22), Kit.px(20), Kit.px(22)));
        body.add(Kit.label(hedef.getName(), Font.BOLD, 15, Kit.FG), BorderLayout.NORTH);
        body.add(bar, BorderLayout.CENTER);
        dlg.setContentPane(body);
        dlg.pack();
        dlg.setLocationRelativeTo(frame);

        SwingWorker<File, Integer> worker = new SwingWorker<>() {
            @Override protected File doInBackground() throws Exception {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofMinutes(20))
                        .header("user-agent", "KitabimYanimda/1.0").build();
                HttpResponse<InputStream> resp =
                        http.send(req, HttpResponse.BodyHandlers.ofInputStream());
                if (resp.statusCode() >= 400) {
                    resp.body().close();
                    throw new IOException("Sunucu " + resp.statusCode() + " döndürdü");
                }
                // Without a content-length header the total is -1 and no progress is published, so
                // the bar stays at 0 until the end.
                long toplam = resp.headers().firstValueAsLong("content-length").orElse(-1);
                // Data goes to a ".indiriliyor" file beside the target and is renamed only after
                // the stream completes. A partial transfer therefore never carries the final name
                // that the reuse check looks for.
                File tmp = new File(hedef.getParentFile(), hedef.getName() + ".indiriliyor");
                try (InputStream in = resp.body();
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                    byte[] buf = new byte[65536];
                    long inen = 0;
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        inen += n;
                        // inen * 100 is computed in long before the cast. For example, 3,000,000
                        // of 12,000,000 bytes publishes 25.
                        if (toplam > 0) publish((int) (inen * 100 / toplam));
                    }
                }
                Files.move(tmp.toPath(), hedef.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return hedef;
            }
            // Published values can arrive batched; only the newest percentage is shown.
            @Override protected void process(List<Integer> chunks) {
                bar.setValue(chunks.get(chunks.size() - 1));
            }
            // Runs on the event thread once the worker ends either way. get rethrows a background
            // failure wrapped in ExecutionException, so getCause names the real error. On any
            // failure the user is offered the URL in the browser.
            @Override protected void done() {
                dlg.dispose();
                try {
                    File f = get();
                    openFile(f);
                    JOptionPane.showMessageDialog(frame,
                            "İndirildi ve açılıyor:\n" + f.getAbsolutePath(),
                            "Kitabım Yanımda", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    int c = JOptionPane.showConfirmDialog(frame,
                            "İndirilemedi: " + ex.getCause() + "\nTarayıcıda açılsın mı?",
                            "Kitabım Yanımda", JOptionPane.YES_NO_OPTION);
                    if (c == JOptionPane.YES_OPTION) openUrl(url);
                }
            }
        };
        worker.execute();
        dlg.setVisible(true);
    }

    /**
     * Builds the window around a navigation row (back, crumbs, reset) and the stage panel that
     * screens refill. The first screen is shown before the frame becomes visible.
     */
    void show() {
        frame = new JFrame("Kitabım Yanımda");
        Kit.decorate(frame, Kit.Ico.BOOK);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel shell = new JPanel(new BorderLayout());
        shell.setBackground(Kit.PAGE);
        shell.add(Kit.header("Kitabım Yanımda",
                "MEB ders kitabı ya da kaynak kitap: sınıf, ders, gerisi bizde", Kit.Ico.BOOK),
                BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(0, Kit.px(14)));
        body.setOpaque(false);
        body.setBorder(new EmptyBorder(Kit.px(18), Kit.px(26), Kit.px(22), Kit.px(26)));

        JPanel nav = new JPanel(new BorderLayout(Kit.px(12), 0));
        nav.setOpaque(false);
        back = new Kit.Btn("Geri", Kit.Ico.BACK, Kit.PAPER, Kit.NAVY);
        back.addActionListener(e -> goBack());
        crumbs = Kit.label("", Font.PLAIN, 15, Kit.MUTED);
        nav.add(back, BorderLayout.WEST);
        nav.add(crumbs, BorderLayout.CENTER);
        Kit.Btn reset = new Kit.Btn("Baştan", Kit.Ico.RESET, Kit.PAPER, Kit.NAVY);
        // current must be cleared before go; otherwise go would push the old screen onto the
        // freshly emptied history and show a back button on the start screen. The change of
        // current also makes any pending lookup drop its result.
        reset.addActionListener(e -> { history.clear(); current = null; go(this::screenSinif); });
        nav.add(reset, BorderLayout.EAST);
        body.add(nav, BorderLayout.NORTH);

        stage = new JPanel(new BorderLayout());
        stage.setOpaque(false);
        body.add(stage, BorderLayout.CENTER);

        shell.add(body, BorderLayout.CENTER);
        frame.setContentPane(shell);
        frame.setSize(Kit.px(1000), Kit.px(680));
        frame.setLocationRelativeTo(null);

        go(this::screenSinif);
        frame.setVisible(true);
    }

    /**
     * Kit.init runs before any component is created, and the window is then built on the event
     * dispatch thread.
     */
    public static void main(String[] args) {
        Kit.init();
        SwingUtilities.invokeLater(() -> { new Kitabim().show(); });
    }
}
