/*
 * Fills each @BindView field of HomeActivity by finding its view under source by id.
 * Utils.findRequiredViewAsType raises an error when a view is missing or has the wrong type, and
 * the quoted field name goes into that message. ButterKnife.bind(this) in HomeActivity.onCreate
 * builds this class, and because it writes the fields directly they cannot be private.
 */
package com.brilator.app.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.brilator.app.R;

public class HomeActivity_ViewBinding implements Unbinder {
  /**
   * Assigns every field in the constructor, so all these views must exist once setContentView has
   * run.
   */
  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation_view, "field 'navigationView'", NavigationView.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer, "field 'drawerLayout'", DrawerLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.toolbarCollapsedTitle = Utils.findRequiredViewAsType(source, R.id.toolbarCollapsedTitle, "field 'toolbarCollapsedTitle'", TextView.class);
    target.toolbarCollapsedImage = Utils.findRequiredViewAsType(source, R.id.toolbarCollapsedImage, "field 'toolbarCollapsedImage'", ImageView.class);
    target.collapsingToolbarLayout = Utils.findRequiredViewAsType(source, R.id.collapsingToolbar, "field 'collapsingToolbarLayout'", CollapsingToolbarLayout.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appBarLayout, "field 'appbar'", AppBarLayout.class);
    target.collapsingToolbarImage = Utils.findRequiredViewAsType(source, R.id.collapsingToolbarImage, "field 'collapsingToolbarImage'", ImageView.class);
  }

  /**
   * Does nothing, so the activity's fields keep their view references after unbind.
   */
  @Override
  public void unbind() {
  }
}
