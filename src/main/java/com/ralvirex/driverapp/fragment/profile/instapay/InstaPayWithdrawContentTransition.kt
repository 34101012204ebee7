/*
 * Sets the animation used when the withdraw screen switches between SCREEN values: the new content
 * fades in from fully transparent while the old content fades out to fully transparent.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel

object InstaPayWithdrawContentTransition :
    (AnimatedContentTransitionScope<InstaPayWithdrawViewModel.SCREEN>) -> ContentTransform {
    /**
     * The scope is ignored, so every pair of initial and target screens gets the same crossfade
     * with the default animation specs.
     */
    override fun invoke(
        transition: AnimatedContentTransitionScope<InstaPayWithdrawViewModel.SCREEN>,
    ): ContentTransform {
        return fadeIn(
            initialAlpha = 0f,
        ) togetherWith fadeOut(
            targetAlpha = 0f,
        )
    }
}
