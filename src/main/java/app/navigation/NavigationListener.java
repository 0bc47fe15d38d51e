package app.navigation;

public interface NavigationListener {

    /**
     * Receives the target plus two flags: the direction and whether to animate.
     */
    void onNavigate(Destination to, boolean forward, boolean animations);

}
