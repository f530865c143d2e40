package jp.lg.tokushima.naka.town.bousaiapp;

import androidx.databinding.BindingBuildInfo;

/**
 * DO NOT USE: dummy class to trigger data binding compiler pass.
 */
@BindingBuildInfo
public class DataBindingTriggerClass {
}
