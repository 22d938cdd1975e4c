/*
 * The filter language of 'slc filter': comparisons key=value (equals) and key~value (contains),
 * '!' (not), 'and'/'or' (any case) and parentheses; precedence is ! over and over or. The value
 * '*' matches any present value; quote values with spaces: label='GPIO Init Core'.
 * The expression is evaluated for one component while it is parsed: every action hands its parts
 * to FilterEngine, and processWithInput's value is a FilterEngine.Compatible or a Boolean.
 */
grammar FilterGrammer;

@header {
import com.pelnelio.ss.framework.uc.core.api.log.IUnifiedLogger;
import com.pelnelio.uc.cli.internal.filter.FilterEngine;
import com.pelnelio.uc.cli.internal.filter.SearchableComponent;
}

processWithInput[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : e=orExpr[$component, $logger] EOF { $value = $e.value; }
    ;

orExpr[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : l=andExpr[$component, $logger] { $value = $l.value; }
      ( op=OR r=andExpr[$component, $logger]
        { $value = FilterEngine.handleLogical($component, $op.text, $value, $r.value, $logger); } )*
    ;

andExpr[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : l=notExpr[$component, $logger] { $value = $l.value; }
      ( op=AND r=notExpr[$component, $logger]
        { $value = FilterEngine.handleLogical($component, $op.text, $value, $r.value, $logger); } )*
    ;

notExpr[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : NOT n=notExpr[$component, $logger] { $value = FilterEngine.handleNot($component, $n.value, $logger); }
    | a=atom[$component, $logger] { $value = $a.value; }
    ;

atom[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : LPAREN e=orExpr[$component, $logger] RPAREN { $value = $e.value; }
    | c=comparison[$component, $logger] { $value = $c.value; }
    ;

comparison[SearchableComponent component, IUnifiedLogger logger] returns [Object value]
    : key=WORD op=(EQUALS | CONTAINS) val=(WORD | QUOTED)
      { $value = FilterEngine.handleExpression($component, $op.text, $key.text, $val.text, $logger); }
    ;

// The texts of NOT, EQUALS and CONTAINS are FilterEngine's GRAMMER_* constants.
AND      : [aA][nN][dD] ;
OR       : [oO][rR] ;
NOT      : '!' ;
EQUALS   : '=' ;
CONTAINS : '~' ;
LPAREN   : '(' ;
RPAREN   : ')' ;
// Kept with its quotes; FilterEngine strips them.
QUOTED   : '\'' ~['\r\n]* '\'' ;
// Keys such as metadata:device and values such as *, _, arc:1.5.2 or opn:EFR32MG21AXXXF1024.
WORD     : [A-Za-z0-9_.:*/+#@\-]+ ;
WS       : [ \t\r\n]+ -> skip ;
