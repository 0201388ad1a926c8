package com.km.life.panda.ui;

/**
 * Stand-in for the maker's apps screen that Back opens, a cross-promotion service that can't be
 * had here: the same plain screen as MoreApps, naming itself by its own label.
 */
public class AppsScreen extends MoreApps {
}
