/*
 * Stand-in: ureticinin e-imza kutuphanesindeki sertifika uzantisi sinifinin yerine gecer; cagiranlar yalnizca
 * uzantinin var olup olmadigina bakar.
 */
package com.pelnovia.x509;

public class Extension {
}
