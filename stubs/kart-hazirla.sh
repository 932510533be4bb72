#!/usr/bin/env bash
# Akilli kart stand-in'i: SoftHSM2 ile bir PKCS#11 token'i hazirlar (gercek kart yerine gecer).
# Kullanim: bash stubs/kart-hazirla.sh <klasor> [pin] [ocsp/crl portu]
# Klasorde birakilanlar: softhsm2.conf (SOFTHSM2_CONF), pkcs11.cfg, token, test sertifika makami
# (shs.pem, shs.key: OCSP/CRL stand-in'i icin), certs.txt (makamin sertifikasi base64, dogrulayicinin
# guvenilir listesi) ve iki imzaci sertifikasi (imzaci1.pem, imzaci2.pem).
set -euo pipefail
klasor=$(mkdir -p "$1" && cd "$1" && pwd)
pin=${2:-123456}
port=${3:-18089}
modul=${PKCS11_MODUL:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$klasor/tokens" && mkdir -p "$klasor/tokens"
cd "$klasor"
export SOFTHSM2_CONF="$klasor/softhsm2.conf"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$klasor" > softhsm2.conf
softhsm2-util --init-token --free --label "HEIS TEST KARTI" --pin "$pin" --so-pin "$pin$pin" >/dev/null

cat > ext.cnf <<EXT
[shs]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[imzaci]
basicConstraints = critical,CA:false
keyUsage = critical,nonRepudiation
authorityKeyIdentifier = keyid
authorityInfoAccess = OCSP;URI:http://127.0.0.1:$port/ocsp
crlDistributionPoints = URI:http://127.0.0.1:$port/crl
# QCStatements: QcCompliance (0.4.0.1862.1.1), nitelikli sertifika
1.3.6.1.5.5.7.1.3 = DER:30:0A:30:08:06:06:04:00:8E:46:01:01
EXT
openssl req -x509 -newkey rsa:2048 -nodes -keyout shs.key -out shs.pem -days 3650 -utf8 \
	-subj "/C=TR/O=Deneme Sertifika Makami/CN=Deneme Test SHS" -extensions shs -config <(cat /etc/ssl/openssl.cnf ext.cnf) 2>/dev/null
grep -v -- '-----' shs.pem | tr -d '\n' > certs.txt && echo >> certs.txt

i=0
for kisi in "Ahmet Yılmaz/12345678901/Deneme Kurum A.Ş./ANKARA" "Ayşe Demir/10987654321/Deneme Kurum B/İSTANBUL"; do
	i=$((i + 1))
	IFS=/ read -r ad tckn kurum sehir <<< "$kisi"
	openssl req -newkey rsa:2048 -nodes -keyout "imzaci$i.key" -out "imzaci$i.csr" -utf8 \
		-subj "/C=TR/L=$sehir/O=$kurum/serialNumber=$tckn/CN=$ad" 2>/dev/null
	openssl x509 -req -in "imzaci$i.csr" -CA shs.pem -CAkey shs.key -set_serial "0x$(openssl rand -hex 8)" \
		-days 730 -extfile ext.cnf -extensions imzaci -out "imzaci$i.pem" 2>/dev/null
	openssl pkcs12 -export -in "imzaci$i.pem" -inkey "imzaci$i.key" -certfile shs.pem -name "imzaci$i" \
		-out "imzaci$i.p12" -passout pass:gecici
done

printf 'name = HeisKart\nlibrary = %s\nslotListIndex = 0\n' "$modul" > pkcs11.cfg
for i in 1 2; do
	keytool -importkeystore -noprompt -srckeystore "imzaci$i.p12" -srcstoretype PKCS12 -srcstorepass gecici \
		-destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
		-addprovider SunPKCS11 -providerArg pkcs11.cfg >/dev/null 2>&1
done
rm -f imzaci*.csr imzaci*.p12 imzaci*.key
echo "Kart hazir: SOFTHSM2_CONF=$SOFTHSM2_CONF modul=$modul pin=$pin"
