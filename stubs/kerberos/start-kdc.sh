#!/usr/bin/env bash
# Stand-in for the site's Kerberos KDC: sets up a small realm RBAC.LOCAL on this machine with the
# MIT KDC (Debian packages krb5-kdc, krb5-admin-server, krb5-user), in files of its own (no change
# to /etc). It adds the user rbaguest and the RBAC service principal rbac/localhost, exports that
# principal's keytab for the RBAC server stand-in, starts krb5kdc on localhost:18088 and kinits
# rbaguest into a ticket cache. Scratch folder: $KDC_DIR, default target/kdc.
# Use: eval "$(stubs/kerberos/start-kdc.sh)"   (prints the export of KRB5CCNAME)
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${KDC_DIR:-$here/../../target/kdc}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
export KRB5_CONFIG=$here/krb5.conf KRB5_KDC_PROFILE=$here/kdc.conf
cd "$dir"
if [ -f krb5kdc.pid ]; then kill "$(cat krb5kdc.pid)" 2>/dev/null || true; sleep 1; fi
rm -f principal* stash rbac.keytab krb5cc krb5kdc.pid
kdb5_util create -s -r RBAC.LOCAL -P "$(head -c 24 /dev/urandom | base64)" >kdc-setup.log 2>&1
kadmin.local -q "addprinc -pw rbaguest-kerberos rbaguest" >>kdc-setup.log 2>&1
kadmin.local -q "addprinc -randkey rbac/localhost" >>kdc-setup.log 2>&1
kadmin.local -q "ktadd -k $dir/rbac.keytab rbac/localhost" >>kdc-setup.log 2>&1
krb5kdc -n -P "$dir/krb5kdc.pid" >kdc.log 2>&1 &
sleep 1
echo rbaguest-kerberos | kinit -l ${TICKET_LIFETIME:-2h} -c "FILE:$dir/krb5cc" rbaguest >>kdc-setup.log 2>&1
echo "export KRB5CCNAME=FILE:$dir/krb5cc"
