package org.zensavel.oscar.handlers.trilliansecureim;

/** A Trillian SecureIM session, kept in ToolData until that buddy signs off. */
public class TrillianSecureIM {
}
