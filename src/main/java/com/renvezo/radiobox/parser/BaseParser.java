/*
 * Empty generic base that names the result type a parser produces.
 */
package com.renvezo.radiobox.parser;

public abstract class BaseParser<ResultType> {
}
