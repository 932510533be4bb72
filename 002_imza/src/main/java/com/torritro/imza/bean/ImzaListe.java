package com.torritro.imza.bean;

/**
 * Dogrulanip SAP'ye bildirilecek bir imzali dosya: carid, docid, content ve path ImzaciBilgileri'nden gelir.
 */
public class ImzaListe extends ImzaciBilgileri {
}
