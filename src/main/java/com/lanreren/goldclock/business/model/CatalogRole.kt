package com.lanreren.goldclock.business.model

/** One catalog role with a bilingual [name]; [core] flags a core role. */
data class CatalogRole(val name: CatalogText, val core: Boolean)
