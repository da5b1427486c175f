/*
 * Checks an ImageJ plug-in that smooths the second and third slices of a three-slice 32-bit stack.
 * Each pixel becomes a mean of its neighbours, weighted by how close their first-slice values are
 * to its own. A helper runs the plug-in as a macro would and returns whatever image is current
 * afterwards. Cleanup after each test resets the shared macro options and window state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.process.FloatProcessor;
import org.junit.After;
import org.junit.Test;

public class Lab_nonlocal_mean_with_same_pixel_luminance_neighborhood_v1_00Test {

    private static final int W = 7, H = 6;
    private static final String OPTIONS = "windows=5 windows_0=3 sigma=4";

    /** Runs the plug-in as ImageJ runs a menu command from a macro: on a "Run$_" thread with options. */
    private static ImagePlus runPlugIn(ImagePlus current) {
        WindowManager.setTempCurrentImage(current);
        // ImageJ's Macro.getOptions hands options only to threads whose name starts with "Run$_",
        // so without this the plug-in would not see OPTIONS.
        Thread.currentThread().setName("Run$_test");
        Macro.setOptions(OPTIONS);
        new Lab_nonlocal_mean_with_same_pixel_luminance_neighborhood_v1_00().run("");
        // When the plug-in shows no new image, this returns the temporary current image passed in,
        // which the refusal test relies on.
        return WindowManager.getCurrentImage();
    }

    @After
    public void clear() {
        Macro.setOptions(null);
        WindowManager.closeAllWindows();
        WindowManager.setTempCurrentImage(null);
    }

    private static ImagePlus stack(int slices) {
        ImageStack stack = new ImageStack(W, H);
        for (int s = 0; s < slices; s++) {
            FloatProcessor fp = new FloatProcessor(W, H);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    // L: two regions, the right one with a gradient; a and b vary everywhere.
                    float[] lab = { x < 3 ? 10 : 50 + 2 * y, x * y - 5, 3 * x - 2 * y };
                    // Slice s gets component s % 3, so a two-slice stack holds only L and a.
                    fp.setf(x, y, lab[s % 3]);
                }
            }
            stack.addSlice(fp);
        }
        return new ImagePlus("lab", stack);
    }

    @Test
    public void smoothsAAndBByLuminanceWeightedMeanOverClippedWindow() {
        ImagePlus in = stack(3);
        ImagePlus out = runPlugIn(in);

        assertEquals("lab_Lab_nonlocal_mean_win_sz_X: 5_win_sz_Y: 3_sigma_lum:4.00", out.getTitle());
        assertEquals(3, out.getStackSize());
        assertEquals(32, out.getBitDepth());
        ImageStack si = in.getStack(), so = out.getStack();
        assertArrayEquals((float[]) si.getPixels(1), (float[]) so.getPixels(1), 0f);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double[] sum = new double[3];
                // The window spans x ± 2 and y ± 1, matching windows=5 and windows_0=3, clipped at
                // the image edges, and the weights are summed only over pixels inside it.
                for (int qy = Math.max(0, y - 1); qy <= Math.min(H - 1, y + 1); qy++) {
                    for (int qx = Math.max(0, x - 2); qx <= Math.min(W - 1, x + 2); qx++) {
                        double d = si.getVoxel(x, y, 0) - si.getVoxel(qx, qy, 0);
                        // The divisor 32 is 2 sigma squared with sigma 4; across the region step
                        // at y = 0, L differs by 40, giving exp(-50), so the two regions barely
                        // mix.
                        double g = Math.exp(-d * d / 32);
                        sum[0] += g;
                        sum[1] += g * si.getVoxel(qx, qy, 1);
                        sum[2] += g * si.getVoxel(qx, qy, 2);
                    }
                }
                assertEquals(sum[1] / sum[0], so.getVoxel(x, y, 1), 1e-4);
                assertEquals(sum[2] / sum[0], so.getVoxel(x, y, 2), 1e-4);
            }
        }
    }

    @Test
    public void refusesWithoutImageOrWithoutThreeSlices() {
        assertNull(runPlugIn(null));
        ImagePlus two = stack(2);
        // With only two slices the input stays the current image and no new one appears.
        assertSame(two, runPlugIn(two));
    }
}
