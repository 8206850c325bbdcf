package androidx.cardview;

public final class R {
  private R() {}

  public static final class attr {
    public static final int cardBackgroundColor = 0x7f040061;
    public static final int cardCornerRadius = 0x7f040062;
    public static final int cardElevation = 0x7f040063;
    public static final int cardMaxElevation = 0x7f040064;
    public static final int cardPreventCornerOverlap = 0x7f040065;
    public static final int cardUseCompatPadding = 0x7f040066;
    public static final int cardViewStyle = 0x7f040067;
    public static final int contentPadding = 0x7f0400a9;
    public static final int contentPaddingBottom = 0x7f0400aa;
    public static final int contentPaddingLeft = 0x7f0400ab;
    public static final int contentPaddingRight = 0x7f0400ac;
    public static final int contentPaddingTop = 0x7f0400ad;

    private attr() {}
  }
  public static final class color {
    public static final int cardview_dark_background = 0x7f060029;
    public static final int cardview_light_background = 0x7f06002a;
    public static final int cardview_shadow_end_color = 0x7f06002b;
    public static final int cardview_shadow_start_color = 0x7f06002c;

    private color() {}
  }
  public static final class dimen {
    public static final int cardview_compat_inset_shadow = 0x7f070052;
    public static final int cardview_default_elevation = 0x7f070053;
    public static final int cardview_default_radius = 0x7f070054;

    private dimen() {}
  }
  public static final class style {
    public static final int Base_CardView = 0x7f120010;
    public static final int CardView = 0x7f1200c8;
    public static final int CardView_Dark = 0x7f1200c9;
    public static final int CardView_Light = 0x7f1200ca;

    private style() {}
  }
  public static final class styleable {
    public static final int CardView_android_minHeight = 1;
    public static final int CardView_android_minWidth = 0;
    public static final int CardView_cardBackgroundColor = 2;
    public static final int CardView_cardCornerRadius = 3;
    public static final int CardView_cardElevation = 4;
    public static final int CardView_cardMaxElevation = 5;
    public static final int CardView_cardPreventCornerOverlap = 6;
    public static final int CardView_cardUseCompatPadding = 7;
    public static final int CardView_contentPadding = 8;
    public static final int CardView_contentPaddingBottom = 9;
    public static final int CardView_contentPaddingLeft = 10;
    public static final int CardView_contentPaddingRight = 11;
    public static final int CardView_contentPaddingTop = 12;
    /**
     * <p>Attributes that can be used with a CardView.
     */
    public static final int[] CardView = {
      0x0101013f, 0x01010140, attr.cardBackgroundColor, attr.cardCornerRadius,
      attr.cardElevation, attr.cardMaxElevation, attr.cardPreventCornerOverlap, attr.cardUseCompatPadding,
      attr.contentPadding, attr.contentPaddingBottom, attr.contentPaddingLeft, attr.contentPaddingRight,
      attr.contentPaddingTop
    };

    private styleable() {}
  }
}
