package com.meldelio.aspects;

/**
 * The declare-parents rules of MeldelioAspect for the classes this project has, written in ajc's own syntax:
 * ajc applies these, not the aspect's @ajcDeclareParents annotations. Each subclass of a com.sybase.base.common
 * base gets the matching E* class of com.meldelio.model as its parent; the E* classes themselves are left out.
 */
public aspect MeldelioParents
{
    declare parents: (com.sybase.base.common.BaseActivity+ && !com.sybase.base.common.BaseActivity
            && !com.meldelio.model.activity.EBaseActivity) extends com.meldelio.model.activity.EBaseActivity;

    declare parents: (com.sybase.base.common.BaseListActivity+ && !com.sybase.base.common.BaseListActivity
            && !com.meldelio.model.activity.EBaseListActivity) extends com.meldelio.model.activity.EBaseListActivity;

    declare parents: (com.sybase.base.common.BaseFragmentActivity+ && !com.sybase.base.common.BaseFragmentActivity
            && !com.meldelio.model.activity.support.v4.EBaseFragmentActivity)
            extends com.meldelio.model.activity.support.v4.EBaseFragmentActivity;

    declare parents: (com.sybase.base.common.BaseFragment+ && !com.sybase.base.common.BaseFragment
            && !com.meldelio.model.fragment.support.v4.EBaseFragment) extends com.meldelio.model.fragment.support.v4.EBaseFragment;

    declare parents: (com.sybase.base.common.BaseListFragment+ && !com.sybase.base.common.BaseListFragment
            && !com.meldelio.model.fragment.support.v4.EBaseListFragment)
            extends com.meldelio.model.fragment.support.v4.EBaseListFragment;
}
