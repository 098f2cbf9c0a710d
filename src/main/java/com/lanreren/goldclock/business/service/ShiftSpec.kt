package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.RoleRequirement
import java.time.Instant

/**
 * Value type for one shift: equality and hashing cover every field, including list order in
 * requirements. The constructor does not check that start precedes end or that reinforcementFrom
 * falls between them.
 */
data class ShiftSpec(
    val start: Instant,
    val end: Instant,
    val label: String,
    val requirements: List<RoleRequirement>,
    /**
     * Duração (em minutos) da pausa não remunerada descontada da contagem de horas do
     * turno. Não altera [start]/[end].
     */
    val breakMinutes: Int = 0,
    /**
     * A partir de qual instante a equipe de acabamento (reforço) assume. Antes disso o pico
     * é coberto por [requirements]. null = sem separação: o pico é contado só com a equipe
     * de base.
     */
    val reinforcementFrom: Instant? = null,
    /**
     * Equipe de acabamento exigida a partir de [reinforcementFrom], somada à equipe de
     * base. Vazia = todo o turno precisa só da equipe de base.
     */
    val reinforcementRequired: List<RoleRequirement> = emptyList()
)
