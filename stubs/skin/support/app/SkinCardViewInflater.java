// Stand-in for skin-support's CardView inflater (skin-support is not served by any registry): CardView needs nothing, its night colours come from the night resources.
package skin.support.app;

public class SkinCardViewInflater {
}
