grammar Cypher;
oC_Cypher : SP? 'x' EOF ;
SP : [ \t\r\n]+ ;
