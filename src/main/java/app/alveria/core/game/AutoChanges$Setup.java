package app.alveria.core.game;

public final class AutoChanges$Setup {
    public final String driver;
    public final String sprites;

    public AutoChanges$Setup(String driver, String sprites) {
        this.driver = driver;
        this.sprites = sprites;
    }

    /**
     * Value equality on driver and sprites. Both must be non-null, since equals and hashCode call
     * methods on them.
     */
    public final boolean equals(Object obj) {
        if (this != obj) {
            boolean z = obj instanceof AutoChanges$Setup;
            if (z) {
                AutoChanges$Setup setup = (AutoChanges$Setup) obj;
                if (z && this.driver.equals(setup.driver) && this.sprites.equals(setup.sprites)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Consistent with equals: 31 * driver hash + sprites hash.
     */
    public final int hashCode() {
        return this.sprites.hashCode() + (this.driver.hashCode() * 31);
    }

    public final String toString() {
        return "Setup(driver=" + this.driver + ", sprites=" + this.sprites + ")";
    }
}
