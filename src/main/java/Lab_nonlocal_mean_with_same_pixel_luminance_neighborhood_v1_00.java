/*
 * Smooths the a and b chroma planes of a three-slice Lab stack. Each pixel's chroma becomes a
 * weighted mean over a rectangular window centred on it. Each neighbour's weight is a Gaussian of
 * its luminance difference from the centre pixel, so chroma is averaged mostly across pixels of
 * similar lightness, while luminance is copied unchanged. The plug-in reads the current image,
 * asks for window sizes and sigma, then fills a new 32-bit three-slice stack and displays it.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

public class Lab_nonlocal_mean_with_same_pixel_luminance_neighborhood_v1_00 implements PlugIn {
    @Override
    public void run(String arg) {
        IJ.log("\\Clear");

        IJ.log("------- Lab non-local mean filtering - begin ------");
        IJ.log("Dossier log : " + System.getProperty("user.dir"));

        // lecture de l'image courante
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null) {
            IJ.noImage();
            return;
        }
        // traitement image 3 slices requis
        int nNb_slices = imp.getNSlices();
        String strM = "Nb of slices = " + nNb_slices;
        IJ.log(strM);

        // infos sur image
        int nWidth = imp.getWidth();
        int nHeight = imp.getHeight();

        String strNom_img_src = imp.getTitle();
        strM = "Image w:" + nWidth + " x h:" + nHeight;
        IJ.log(strM);

        // Slices 1, 2 and 3 are read as L, a and b, so any other slice count stops the run before
        // the dialog opens.
        if (nNb_slices != 3) {
            strM = "Image must contain 3 slices (L, a, b)";
            IJ.showMessage("Warning", strM);
            IJ.log(strM);
            return;
        }
        ImageStack imgstackIn = imp.getImageStack();
        ImageProcessor ipIn_L = imgstackIn.getProcessor(1);
        ImageProcessor ipIn_a = imgstackIn.getProcessor(2);
        ImageProcessor ipIn_b = imgstackIn.getProcessor(3);

        // ----------
        // fenetre dialogue
        GenericDialog gd = new GenericDialog("Color filtering");
        gd.addMessage("Non-local mean with same luminance pixel neighbourood");

        int ncNb_decimales;

        int nWinsz_x = 20, nWinsz_y = 20;
        gd.addNumericField("Windows x size (pixels) : ", nWinsz_x, 0);
        gd.addNumericField("Windows y size (pixels) : ", nWinsz_y, 0);

        double nSigma_luminance = 4;
        ncNb_decimales = 2;
        gd.addNumericField("Sigma luminance : ", nSigma_luminance, ncNb_decimales);

        gd.showDialog();
        if (gd.wasCanceled()) {
            IJ.log("Cancel");
            IJ.log("------- Lab non-local mean filtering - end ------");
            return;
        }

        // Values come back in the order the fields were added: x size, y size, then sigma; the int
        // cast drops any fraction.
        nWinsz_x = (int) gd.getNextNumber();
        IJ.log("Taille des blocs (pixels) : " + nWinsz_x);
        nWinsz_y = (int) gd.getNextNumber();
        IJ.log("Taille des blocs (pixels) : " + nWinsz_y);

        nSigma_luminance = gd.getNextNumber();
        IJ.log("Sigma : " + String.format("%.2f", nSigma_luminance));

        int ncNb_slices = 3;

        // fixer nom img dest
        IJ.log("strNom_img_src = " + strNom_img_src);
        String strNom_img_dest = strNom_img_src + "_Lab_nonlocal_mean"
         + "_win_sz_X:" + String.format("%2d", nWinsz_x)
         + "_win_sz_Y:" + String.format("%2d", nWinsz_y)
         + "_sigma_lum:" + String.format("%.2f", nSigma_luminance);

        IJ.log("strNom_img_dest = " + strNom_img_dest);

        // A float output keeps the fractional part of the averaged chroma and holds negative a and
        // b values.
        ImagePlus imp_result = IJ.createImage(strNom_img_dest, "32-bit black", nWidth, nHeight, ncNb_slices);
        ImageStack imgstackOut = imp_result.getImageStack();
        ImageProcessor ipOut_L = imgstackOut.getProcessor(1);
        ImageProcessor ipOut_a = imgstackOut.getProcessor(2);
        ImageProcessor ipOut_b = imgstackOut.getProcessor(3);

        // parcours image
        IJ.log("Parsing image...");

        // The window spans 2*half+1 pixels, so an entry of 20 gives half 10 and a 21-pixel window,
        // the same as an entry of 21.
        int nDemi_winsz_x = nWinsz_x / 2;
        int nDemi_winsz_y = nWinsz_y / 2;

        // indices bords inclus
        int y_debut = 0;
        int y_fin = nHeight - 1;

        int x_debut = 0;
        int x_fin = nWidth - 1;

        // Progress updates about 16 times per pass; for a height of 512, 511/16 rounds to 32, so
        // every 32nd row reports.
        int nPas = Math.max(1, Math.round((float) (y_fin - y_debut) / 16));
        for (int y = y_debut; y <= y_fin; y++) {
            if (y % nPas == 0) {
                IJ.showProgress(y, nHeight);
            }
            // bornes de la fenetre en y, rognees aux bords de l'image
            int y_bas = y - nDemi_winsz_y;
            int y_haut = y + nDemi_winsz_y;
            // Offsets shrink the window where it would run past the image. With half 10 at y=3,
            // y_bas is -7, giving offset 7, so dy starts at -3 and rows never go below 0; x is
            // clipped the same way.
            int nOffset_dy_1 = Math.max(0, y_debut - y_bas);
            int nOffset_dy_2 = Math.max(0, y_haut - y_fin);

            for (int x = x_debut; x <= x_fin; x++) {
                int x_gauche = x - nDemi_winsz_x;
                int x_droit = x + nDemi_winsz_x;

                int nOffset_dx_1 = Math.max(0, x_debut - x_gauche);
                int nOffset_dx_2 = Math.max(0, x_droit - x_fin);

                // 1) Récup luminance
                double nLum_p = ipIn_L.getf(x, y);
                // Luminance passes through unchanged, and only a and b are filtered.
                ipOut_L.putPixelValue(x, y, nLum_p);

                double nSomme_a = 0;
                double nSomme_a_pds = 0;

                double nSomme_b = 0;
                double nSomme_b_pds = 0;

                // 2) Nouvelle couleur Lab
                double ncDenom_sigma = 2 * nSigma_luminance * nSigma_luminance;

                // 2.1) moyenne de a et b ponderee par l'ecart de luminance sur la fenetre
                for (int dy = -nDemi_winsz_y + nOffset_dy_1; dy <= nDemi_winsz_y - nOffset_dy_2; dy++) {
                    int pos_y = y + dy;

                    for (int dx = -nDemi_winsz_x + nOffset_dx_1; dx <= nDemi_winsz_x - nOffset_dx_2; dx++) {
                        int pos_x = x + dx;

                        double nLum_q = ipIn_L.getf(pos_x, pos_y);

                        // calcul pondération
                        double g_a = Math.exp(- (Math.pow(nLum_p - nLum_q, 2) / ncDenom_sigma));
                        double v_a = ipIn_a.getPixelValue(pos_x, pos_y);
                        nSomme_a += (g_a * v_a);
                        nSomme_a_pds += g_a;

                        // This is the same weight as g_a; a and b share one luminance-based
                        // weighting but keep separate sums.
                        double g_b = Math.exp(- (Math.pow(nLum_p - nLum_q, 2) / ncDenom_sigma));
                        double v_b = ipIn_b.getPixelValue(pos_x, pos_y);
                        nSomme_b += (g_b * v_b);
                        nSomme_b_pds += g_b;

                    }// fin for dx

                    // These values are written after each window row from running totals, and only
                    // the write after the final row covers the whole window and remains.
                    ipOut_a.putPixelValue(x, y, nSomme_a / nSomme_a_pds);
                    ipOut_b.putPixelValue(x, y, nSomme_b / nSomme_b_pds);

                }// fin for dy

            }// fin for x
        }// fin for y

        // maj min and max
        imp_result.getProcessor().resetMinAndMax();
        // resetMinAndMax acts on the processor returned for the current slice, so the display
        // range is taken from that slice.
        imp_result.show();

        IJ.log("------- Lab non-local mean filtering - end ------");

        return;
    }// fin run

}// fin class
