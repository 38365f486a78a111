package it.selvitro.gest.data.model

/** A typed patch value; [Null] stands for an explicit JSON null. */
sealed interface OpsValue {
    data class Text(val value: String) : OpsValue
    data class IntValue(val value: Int) : OpsValue
    data class Bool(val value: Boolean) : OpsValue
    /**
     * Singleton, so every explicit null is one instance and compares equal.
     */
    data object Null : OpsValue
}
