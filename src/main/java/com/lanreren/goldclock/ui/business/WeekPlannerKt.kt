/*
 * Keeps seven composable lambdas for the week planner UI as single shared instances, so each is
 * built once and not on every composition. Each private field wraps a singleton INSTANCE in a
 * composable lambda with its own integer key and tracking turned off. A public getter with a fixed
 * JVM name returns each one. All seven fields are created together when the object is first
 * touched.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppressions cover the backtick-quoted naming and the unchecked casts in the fields below.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object `ComposableSingletons$WeekPlannerKt` {
    /**
     * The first argument is the key that composition uses to identify this lambda. The cast lets
     * callers use the result as a plain function of Composer and Int.
     */
    private val lambda1529714093: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1529714093,
            false,
            `ComposableSingletons$WeekPlannerKt$lambda$1529714093$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    private val lambda1036750578: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1036750578,
            false,
            `ComposableSingletons$WeekPlannerKt$lambda$1036750578$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    private val lambda1067028886: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1067028886,
            false,
            `ComposableSingletons$WeekPlannerKt$lambda$1067028886$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    /**
     * This key is negative, and the field name spells the minus sign as an underscore.
     */
    private val lambda_236919819: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -236919819,
            false,
            `ComposableSingletons$WeekPlannerKt$2`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    private val lambda_1540868524: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1540868524,
            false,
            `ComposableSingletons$WeekPlannerKt$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    private val lambda1450150067: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1450150067,
            false,
            `ComposableSingletons$WeekPlannerKt$lambda$1450150067$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    private val lambda146201362: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            146201362,
            false,
            `ComposableSingletons$WeekPlannerKt$lambda$146201362$1`.INSTANCE,
        ) as Function2<Composer, Int, Unit>

    /**
     * JvmName sets the getter's JVM method name, with its dollar signs, in place of the name
     * Kotlin would derive from the property.
     */
    @get:JvmName("getLambda\$_1540868524\$app_beta")
    val lambda_1540868524_app_beta: Function2<Composer, Int, Unit>
        get() = lambda_1540868524

    @get:JvmName("getLambda\$_236919819\$app_beta")
    val lambda_236919819_app_beta: Function2<Composer, Int, Unit>
        get() = lambda_236919819

    @get:JvmName("getLambda\$1036750578\$app_beta")
    val lambda1036750578_app_beta: Function2<Composer, Int, Unit>
        get() = lambda1036750578

    @get:JvmName("getLambda\$1067028886\$app_beta")
    val lambda1067028886_app_beta: Function2<Composer, Int, Unit>
        get() = lambda1067028886

    @get:JvmName("getLambda\$1450150067\$app_beta")
    val lambda1450150067_app_beta: Function2<Composer, Int, Unit>
        get() = lambda1450150067

    @get:JvmName("getLambda\$146201362\$app_beta")
    val lambda146201362_app_beta: Function2<Composer, Int, Unit>
        get() = lambda146201362

    /**
     * Like the other getters, this returns the stored field, so every call yields the same
     * instance.
     */
    @get:JvmName("getLambda\$1529714093\$app_beta")
    val lambda1529714093_app_beta: Function2<Composer, Int, Unit>
        get() = lambda1529714093
}
