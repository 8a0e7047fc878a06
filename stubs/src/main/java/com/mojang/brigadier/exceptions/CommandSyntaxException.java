// Stand-in for Brigadier's CommandSyntaxException: a parse error, an unknown command or a failed
// requirement.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
