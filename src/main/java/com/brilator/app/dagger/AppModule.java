/*
 * Holds the Application given to its constructor and returns it as the Context that
 * ProvideContextFactory hands out.
 */
package com.brilator.app.dagger;

import android.app.Application;
import android.content.Context;

/*
Provides the application context.
 */

public class AppModule {
    private Application application;
    public AppModule(Application application){
        this.application= application;
    }

    public Context provideContext(){
        return application;
    }
}
