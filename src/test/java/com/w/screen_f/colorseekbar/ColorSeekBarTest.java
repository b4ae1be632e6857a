/*
 * Tests a colour seek bar by setting its colour position and reading back the colour, with a
 * helper that sums the RGB channels as a rough brightness. The test checks that colours run from
 * dark to light, that a point halfway between two tints blends their channels, and that the alpha
 * position becomes the colour's alpha.
 */
package com.w.screen_f.colorseekbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.w.screen_f.AppTestBase;

import org.junit.Test;

public class ColorSeekBarTest extends AppTestBase {

    private static int colorAt(ColorSeekBar bar, int position) {
        bar.setColorBarPosition(position);
        return bar.getColor();
    }

    private static int brightness(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    @Test
    public void colourBlendsNeighbouringTintsDarkToLightWithAlphaBarAsAlpha() {
        ColorSeekBar bar = new ColorSeekBar(app(), null);
        bar.setMaxPosition(100);
        bar.setAlphaBarPosition(204);
        int dark = colorAt(bar, 0);
        int light = colorAt(bar, 100);
        assertEquals(204, Color.alpha(dark));
        assertTrue(brightness(dark) < brightness(colorAt(bar, 50)));
        assertTrue(brightness(colorAt(bar, 50)) < brightness(light));

        // 0 and 20 are neighbouring tints; 10 lies half way between them.
        int from = colorAt(bar, 0);
        int to = colorAt(bar, 20);
        int middle = colorAt(bar, 10);
        // The 0.5 tolerance lets integer rounding of a blended channel pass: for example, red
        // values of 10 and 25 average 17.5, so a channel of 17 or 18 passes.
        assertEquals((Color.red(from) + Color.red(to)) / 2f, Color.red(middle), 0.5f);
        assertEquals((Color.green(from) + Color.green(to)) / 2f, Color.green(middle), 0.5f);
        assertEquals((Color.blue(from) + Color.blue(to)) / 2f, Color.blue(middle), 0.5f);

        bar.setAlphaBarPosition(100);
        assertEquals(Color.argb(100, Color.red(middle), Color.green(middle), Color.blue(middle)), bar.getColor());
    }
}
