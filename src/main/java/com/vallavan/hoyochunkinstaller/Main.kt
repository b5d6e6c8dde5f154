/*
 * Sends install, update or fix, each with a numeric game id and a folder, to Installer; any other
 * arguments print the usage line.
 */
package com.vallavan.hoyochunkinstaller

fun main(args: Array<String>) {
    when {
        args.size == 3 && args[0] == "install" -> Installer.install(args[1].toInt(), args[2])
        args.size == 3 && args[0] == "update" -> Installer.update(args[1].toInt(), args[2])
        args.size == 3 && args[0] == "fix" -> Installer.fix(args[1].toInt(), args[2])
        else -> println("usage: install <gameId> <folder> | update <gameId> <folder> | fix <gameId> <folder>")
    }
}
