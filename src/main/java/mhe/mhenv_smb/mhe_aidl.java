/*
 * Defines a Binder interface for ten file operations and both ends of its wire protocol. On the
 * calling side, Stub.asInterface wraps a binder in Proxy. Proxy writes an interface token and the
 * arguments into a Parcel, sends it with a fixed transaction code, and reads back an exception
 * header and then the result. On the service side, Stub.onTransact matches the code, checks the
 * token, reads the arguments in the same order, calls the concrete method and writes the reply in
 * the order Proxy reads it. Default returns empty values and, once registered, answers calls whose
 * transact returns false.
 */
package mhe.mhenv_smb;

public interface mhe_aidl extends android.os.IInterface
{
/** Default implementation returning empty values. */
public static class Default implements mhe.mhenv_smb.mhe_aidl
{
/**
 * Default has no binder; every method answers with null, 0 or false and makes no call.
 */
@Override public android.os.IBinder asBinder()
{
return null;
}
@Override public int copy_file(java.lang.String src, java.lang.String dst) throws android.os.RemoteException
{
return 0;
}
@Override public boolean exist_file(java.lang.String path) throws android.os.RemoteException
{
return false;
}
@Override public java.lang.String get_file_date(java.lang.String path) throws android.os.RemoteException
{
return null;
}
@Override public java.lang.String get_file_date_direct(java.lang.String path) throws android.os.RemoteException
{
return null;
}
@Override public java.lang.String[] get_file_list(java.lang.String path) throws android.os.RemoteException
{
return null;
}
@Override public java.lang.String[] get_file_list2(java.lang.String path) throws android.os.RemoteException
{
return null;
}
@Override public long get_file_size(java.lang.String path) throws android.os.RemoteException
{
return 0;
}
@Override public long get_file_size_direct(java.lang.String path) throws android.os.RemoteException
{
return 0;
}
@Override public byte[] read_file(java.lang.String path) throws android.os.RemoteException
{
return null;
}
@Override public void samba_ac() throws android.os.RemoteException
{
}
}
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements mhe.mhenv_smb.mhe_aidl
{
/**
 * Written first in every request and checked on receipt. It equals mhe_aidl.class.getName(), which
 * is also the intent action that smb_access binds with.
 */
private static final java.lang.String DESCRIPTOR = "mhe.mhenv_smb.mhe_aidl";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface returns it
// directly when caller and service share a process.
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an mhe.mhenv_smb.mhe_aidl interface,
 * generating a proxy if needed.
 */
public static mhe.mhenv_smb.mhe_aidl asInterface(android.os.IBinder obj)
{
// A null binder gives a null interface, which smb_access treats as a failed connect.
if ((obj==null)) {
return null;
}
// A binder from this process yields the real object with no marshalling; any other binder gets a
// Proxy that marshals each call.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof mhe.mhenv_smb.mhe_aidl))) {
return ((mhe.mhenv_smb.mhe_aidl)iin);
}
return new mhe.mhenv_smb.mhe_aidl.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
/**
 * Returns true for each code handled below; any other code goes to Binder's own handling at the
 * end.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers a query for the interface name without checking a token.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_samba_ac:
{
// enforceInterface rejects a request whose token does not match DESCRIPTOR before any argument is
// read.
data.enforceInterface(DESCRIPTOR);
this.samba_ac();
// writeNoException comes before any result because Proxy calls readException before it reads the
// value.
reply.writeNoException();
return true;
}
case TRANSACTION_get_file_list:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
// Arguments are read in the exact order Proxy wrote them; a Parcel carries no field names, so
// order is the whole contract.
_arg0 = data.readString();
java.lang.String[] _result = this.get_file_list(_arg0);
reply.writeNoException();
reply.writeStringArray(_result);
return true;
}
case TRANSACTION_get_file_list2:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String[] _result = this.get_file_list2(_arg0);
reply.writeNoException();
// A null array from the implementation travels as null and comes back null from createStringArray,
// which get_file_list2 in smb_access reports as no files.
reply.writeStringArray(_result);
return true;
}
case TRANSACTION_read_file:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
byte[] _result = this.read_file(_arg0);
reply.writeNoException();
// A null byte array also travels as null, which lets read_file in smb_access fall back to its
// local copy.
reply.writeByteArray(_result);
return true;
}
case TRANSACTION_copy_file:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _arg1;
_arg1 = data.readString();
int _result = this.copy_file(_arg0, _arg1);
reply.writeNoException();
reply.writeInt(_result);
return true;
}
case TRANSACTION_exist_file:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
boolean _result = this.exist_file(_arg0);
reply.writeNoException();
// Booleans cross as an int, 1 or 0; Proxy maps any nonzero value to true.
reply.writeInt(((_result)?(1):(0)));
return true;
}
case TRANSACTION_get_file_date:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _result = this.get_file_date(_arg0);
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_get_file_size:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
long _result = this.get_file_size(_arg0);
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_get_file_date_direct:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
java.lang.String _result = this.get_file_date_direct(_arg0);
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_get_file_size_direct:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
long _result = this.get_file_size_direct(_arg0);
reply.writeNoException();
reply.writeLong(_result);
return true;
}
}
// Unknown codes fall through to Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements mhe.mhenv_smb.mhe_aidl
{
/**
 * Binder of the remote process; every call is sent through it.
 */
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void samba_ac() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// Flags 0 make the call synchronous, so the thread blocks until the reply arrives. If transact
// returns false and a default implementation is set, the call is answered locally. With none set,
// execution goes on to read the reply.
boolean _status = mRemote.transact(Stub.TRANSACTION_samba_ac, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
getDefaultImpl().samba_ac();
return;
}
// Rethrows an exception that the service side wrote into the reply, so a remote failure surfaces
// here as a Java exception.
_reply.readException();
}
finally {
// Both parcels go back to the pool whether the call returned, fell back or threw; they must not be
// used after this.
_reply.recycle();
_data.recycle();
}
}
@Override public java.lang.String[] get_file_list(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String[] _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_list, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_list(path);
}
_reply.readException();
_result = _reply.createStringArray();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public java.lang.String[] get_file_list2(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String[] _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_list2, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_list2(path);
}
_reply.readException();
_result = _reply.createStringArray();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public byte[] read_file(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
byte[] _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_read_file, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().read_file(path);
}
_reply.readException();
// createByteArray returns null when the service wrote a null array.
_result = _reply.createByteArray();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public int copy_file(java.lang.String src, java.lang.String dst) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
int _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(src);
_data.writeString(dst);
boolean _status = mRemote.transact(Stub.TRANSACTION_copy_file, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().copy_file(src, dst);
}
_reply.readException();
// The int passes through unchanged; the service alone decides what its values mean.
_result = _reply.readInt();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public boolean exist_file(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_exist_file, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().exist_file(path);
}
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public java.lang.String get_file_date(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_date, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_date(path);
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long get_file_size(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_size, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_size(path);
}
_reply.readException();
// readLong must pair with the writeLong in onTransact; reading a different type would misalign the
// reply.
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public java.lang.String get_file_date_direct(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_date_direct, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_date_direct(path);
}
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long get_file_size_direct(java.lang.String path) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(path);
boolean _status = mRemote.transact(Stub.TRANSACTION_get_file_size_direct, _data, _reply, 0);
if (!_status && getDefaultImpl() != null) {
return getDefaultImpl().get_file_size_direct(path);
}
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
/**
 * One static slot shared by every Proxy in the process; null means no fallback.
 */
public static mhe.mhenv_smb.mhe_aidl sDefaultImpl;
}
/**
 * Codes start at FIRST_CALL_TRANSACTION, which keeps them clear of reserved codes such as
 * INTERFACE_TRANSACTION. Caller and service must agree on each offset; otherwise a call reaches
 * another method's handler and its parcel is misread.
 */
static final int TRANSACTION_samba_ac = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_get_file_list = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_get_file_list2 = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_read_file = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_copy_file = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_exist_file = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_get_file_date = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
static final int TRANSACTION_get_file_size = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
static final int TRANSACTION_get_file_date_direct = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
static final int TRANSACTION_get_file_size_direct = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
/**
 * Accepts only the first non-null implementation and returns true; a later call or a null argument
 * leaves the slot unchanged and returns false.
 */
public static boolean setDefaultImpl(mhe.mhenv_smb.mhe_aidl impl) {
if (Stub.Proxy.sDefaultImpl == null && impl != null) {
Stub.Proxy.sDefaultImpl = impl;
return true;
}
return false;
}
/**
 * Returns null when nothing was registered, and in that case Proxy methods skip the fallback.
 */
public static mhe.mhenv_smb.mhe_aidl getDefaultImpl() {
return Stub.Proxy.sDefaultImpl;
}
}
/**
 * Every method can throw RemoteException, raised when the remote process dies or the binder call
 * fails.
 */
public void samba_ac() throws android.os.RemoteException;
public java.lang.String[] get_file_list(java.lang.String path) throws android.os.RemoteException;
public java.lang.String[] get_file_list2(java.lang.String path) throws android.os.RemoteException;
public byte[] read_file(java.lang.String path) throws android.os.RemoteException;
public int copy_file(java.lang.String src, java.lang.String dst) throws android.os.RemoteException;
public boolean exist_file(java.lang.String path) throws android.os.RemoteException;
public java.lang.String get_file_date(java.lang.String path) throws android.os.RemoteException;
public long get_file_size(java.lang.String path) throws android.os.RemoteException;
public java.lang.String get_file_date_direct(java.lang.String path) throws android.os.RemoteException;
public long get_file_size_direct(java.lang.String path) throws android.os.RemoteException;
}
