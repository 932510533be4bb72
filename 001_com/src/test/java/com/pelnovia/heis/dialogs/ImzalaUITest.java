/*
 * Runs the dialog-based signing request as a user would: the WebSocket request waits in a
 * background future while the test thread polls for each Swing window and clicks its buttons.
 * Operation 13 must set the target directory before operation 12 opens the keypad, the certificate
 * selector, the optional detail dialog and the preview, in that order. Clicks are queued on the
 * event thread so a modal dialog opened by one click never blocks the test thread. The result is
 * checked both in the reply and in the single file written to a fresh temporary directory.
 */
package com.pelnovia.heis.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heis.TestOrtami;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.json.JsonObject;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

/** islemId 12 ve 13: diyaloglar butonlarina basilarak, bir kullanici gibi yurutulur. */
class ImzalaUITest {

	@Test
	void dizinAlinirBosDizinReddedilir() throws Exception {
		TestOrtami.Istemci i = TestOrtami.heis();
		// An empty directory is rejected with the same message imzalaUI uses.
		assertEquals("Lutfen imzanin kaydedilecegi dizini giriniz.", i.gonder("13", "", "").getString("hataMesaji"));
		JsonObject cevap = i.gonder("13", Files.createTempDirectory("imza").toString(), "");
		// A valid directory gets a reply that echoes operation 13 with no error.
		assertEquals("13", cevap.getString("islemId"));
		assertEquals("", cevap.getString("hataMesaji"));
	}

	@Test
	void diyaloglarlaImzalanirDosyayaYazilir() throws Exception {
		Path dizin = Files.createTempDirectory("imza");
		String veri = "Diyalogla imzalanan veri \u00e7\u00f6\u00fc";
		CompletableFuture<JsonObject> cevap = imzalaUI(dizin, veri);
		CertificateSelector secici = sertifikaSec("Ahmet Y\u0131lmaz");
		// Opens the certificate detail dialog from the selector before continuing.
		tikla(secici, b -> "Sertifika Detay".equals(b.getText()));
		CV detay = pencere(CV.class);
		// bul returns null when nothing matches, so this asserts that one of the detail rows shows
		// the chosen subject.
		assertTrue(bul(detay, JTextField.class, t -> t.getText().contains("CN=Ahmet Y\u0131lmaz")) != null);
		tikla(detay, b -> "Kapat".equals(b.getText()));
		tikla(secici, b -> "Devam".equals(b.getText()));
		TTPreview onizleme = pencere(TTPreview.class);
		assertNotNull(bul(onizleme, JLabel.class, l -> l.getText().endsWith(" Ahmet Y\u0131lmaz")));
		tikla(onizleme, b -> "Devam".equals(b.getText()));

		// Waits at most 60 seconds for the request that has been blocked through all the dialogs.
		JsonObject sonuc = cevap.get(60, TimeUnit.SECONDS);
		assertEquals("", sonuc.getString("hataMesaji"));
		Path[] dosyalar = Files.list(dizin).toArray(Path[]::new);
		// The temporary directory was created empty, so exactly one file proves a single write.
		assertEquals(1, dosyalar.length);
		assertTrue(dosyalar[0].getFileName().toString().matches("imzaliVeri_\\d+\\.imz"));
		byte[] imza = Files.readAllBytes(dosyalar[0]);
		// The file bytes and the Base64 data in the reply must be the same signature.
		assertEquals(sonuc.getString("data"), Base64.getEncoder().encodeToString(imza));
		CMSSignedData cms = new CMSSignedData(imza);
		SignerInformation imzaci = cms.getSignerInfos().getSigners().iterator().next();
		// The signer certificate is looked up by signer ID among the certificates embedded in the
		// CMS.
		X509CertificateHolder sertifika = (X509CertificateHolder) cms.getCertificates().getMatches(imzaci.getSID()).iterator().next();
		assertTrue(imzaci.verify(new JcaSimpleSignerInfoVerifierBuilder().build(sertifika)));
		assertTrue(sertifika.getSubject().toString().contains("CN=Ahmet Y\u0131lmaz"));
		// The content is encapsulated and decodes back to the original text, including non-ASCII
		// letters.
		assertEquals(veri, new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8));
	}

	@Test
	void onizlemedeVazgecilinceDosyaYazilmaz() throws Exception {
		Path dizin = Files.createTempDirectory("imza");
		CompletableFuture<JsonObject> cevap = imzalaUI(dizin, "vazgecilecek veri");
		CertificateSelector secici = sertifikaSec("Ay\u015fe Demir");
		// Clearing the selection on the event thread must disable the continue button.
		SwingUtilities.invokeAndWait(bul(secici, JTable.class, t -> true)::clearSelection);
		assertFalse(bul(secici, AbstractButton.class, b -> "Devam".equals(b.getText())).isEnabled());
		// sertifikaSec finds the same open selector again and reselects the row, enabling
		// continue.
		tikla(sertifikaSec("Ay\u015fe Demir"), b -> "Devam".equals(b.getText()));
		// Cancelling in the preview makes imzalaUI throw its cancel message, so no file is written
		// and data stays empty.
		tikla(pencere(TTPreview.class), b -> "Vazge\u00e7".equals(b.getText()));
		JsonObject sonuc = cevap.get(60, TimeUnit.SECONDS);
		assertEquals("", sonuc.getString("data"));
		assertTrue(sonuc.getString("hataMesaji").contains("iptal"), sonuc.getString("hataMesaji"));
		assertEquals(0, Files.list(dizin).count());
	}

	@Test
	void tusTakimiOnaydanSonraSifirlanipKapatilincaOnaySayilmaz() throws Exception {
		// All Swing calls run on the event thread, and the keypad is built non-modal so setVisible
		// returns and the test can go on.
		SwingUtilities.invokeAndWait(() -> {
			TTKeyPad tusTakimi = new TTKeyPad(null, false);
			tusTakimi.setVisible(true);
			bul(tusTakimi, AbstractButton.class, b -> "Tamam".equals(b.getText())).doClick();
			assertEquals(1, tusTakimi.getChoice());
			tusTakimi.resetSifreEkrani();
			tusTakimi.setVisible(true);
			// Closing after a reset must give -1, not the earlier confirmed choice.
			tusTakimi.dispatchEvent(new WindowEvent(tusTakimi, WindowEvent.WINDOW_CLOSING));
			assertEquals(-1, tusTakimi.getChoice());
		});
	}

	/** 13 ile dizini verir, 12'yi gonderir ve PIN'i tus takimindan girer. */
	private static CompletableFuture<JsonObject> imzalaUI(Path dizin, String veri) throws Exception {
		// kartiAc stores module, index and PIN on the server before operation 12 reads them.
		TestOrtami.Istemci i = TestOrtami.kartiAc();
		i.gonder("13", dizin.toString(), "");
		// Operation 12 does not reply until the dialogs close, so it is sent from another thread
		// while this one drives the dialogs.
		CompletableFuture<JsonObject> cevap = CompletableFuture.supplyAsync(() -> i.gonder("12", veri, ""));
		TTKeyPad tusTakimi = pencere(TTKeyPad.class);
		for (char rakam : TestOrtami.PIN.toCharArray()) {
			// Digit buttons carry no text and are found by their icon description, which ends in
			// the digit's image name.
			tikla(tusTakimi, b -> b.getIcon() != null && ((ImageIcon) b.getIcon()).getDescription().endsWith("/" + rakam + ".gif"));
		}
		tikla(tusTakimi, b -> "Tamam".equals(b.getText()));
		return cevap;
	}

	private static CertificateSelector sertifikaSec(String sahip) throws Exception {
		CertificateSelector secici = pencere(CertificateSelector.class);
		JTable tablo = bul(secici, JTable.class, t -> true);
		// The prepared test card holds two key entries, so the selector must list two rows.
		assertEquals(2, tablo.getRowCount());
		for (int satir = 0; satir < tablo.getRowCount(); satir++) {
			// Column 0 holds the subject CN.
			if (sahip.equals(tablo.getValueAt(satir, 0))) {
				// Copied into an effectively final local so the lambda can capture it.
				int secilen = satir;
				SwingUtilities.invokeAndWait(() -> tablo.setRowSelectionInterval(secilen, secilen));
			}
		}
		return secici;
	}

	/** Gorunen ilk o turden pencereyi bekler. */
	private static <T extends Window> T pencere(Class<T> tur) throws InterruptedException {
		// Polls 300 times at 100 ms, about 30 seconds, before failing.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				// isShowing skips windows from earlier tests that are disposed or hidden.
				if (tur.isInstance(w) && w.isShowing()) {
					return tur.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(tur.getSimpleName() + " acilmadi");
	}

	private static void tikla(Container kap, Predicate<AbstractButton> hangisi) {
		AbstractButton buton = bul(kap, AbstractButton.class, hangisi);
		assertNotNull(buton);
		// invokeLater returns at once, so a modal dialog opened by the click does not block the
		// test thread.
		SwingUtilities.invokeLater(buton::doClick);
	}

	/**
	 * Depth-first search that returns the first match in component order, or null when none
	 * matches.
	 */
	private static <T extends Component> T bul(Container kap, Class<T> tur, Predicate<T> kosul) {
		for (Component c : kap.getComponents()) {
			if (tur.isInstance(c) && kosul.test(tur.cast(c))) {
				return tur.cast(c);
			}
			if (c instanceof Container) {
				T icteki = bul((Container) c, tur, kosul);
				if (icteki != null) {
					return icteki;
				}
			}
		}
		return null;
	}
}
