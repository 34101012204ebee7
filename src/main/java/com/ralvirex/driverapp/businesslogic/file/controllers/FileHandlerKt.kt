/*
 * Defines the suffix FileHandler appends to a name for its backup copy.
 */
package com.ralvirex.driverapp.businesslogic.file.controllers

const val BACKUP_EXTENSION = ".bak"
