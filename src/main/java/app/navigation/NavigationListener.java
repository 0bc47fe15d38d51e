package app.navigation;

public interface NavigationListener {

    /**
     * Receives the target plus two flags: whether to add it to the back stack and whether to clear
     * the back stack first.
     */
    void onNavigate(Destination destination, boolean addToBackstack, boolean clearBackstack);

}
