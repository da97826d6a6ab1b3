/*
 * Stand-in for GalleryFinal's theme settings (see GalleryFinal): the title bar colour, as given.
 */
package cn.finalteam.galleryfinal;

/**
 * Keeps only the title bar colour; GalleryFinal's theme has many more settings.
 */
public class ThemeConfig {

    private final int titleBarBgColor;

    private ThemeConfig(Builder builder) {
        this.titleBarBgColor = builder.titleBarBgColor;
    }

    public static class Builder {
        private int titleBarBgColor;

        public Builder setTitleBarBgColor(int titleBarBgColor) {
            this.titleBarBgColor = titleBarBgColor;
            return this;
        }

        public ThemeConfig build() {
            return new ThemeConfig(this);
        }
    }
}
