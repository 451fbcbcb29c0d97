/*
 * Three plain enum constants: FEET, FIRE and LOOK.
 */
package com.ixrenex.squad.entity

enum class Cap { FEET, FIRE, LOOK }
