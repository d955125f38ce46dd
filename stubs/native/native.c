/*
 * Stand-in for the program's native library (the one MerlinApp.loadLibraries loads).
 * The real library can't be had; this C replacement provides the JNI entry points the Java code
 * declares, doing plain work.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* ---- install and resource folders (MerlinApp) ---- */

static char *s_installDir;
static char **s_resourceDirs;
static int s_numResourceDirs;

static char *copyString(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir)
{
	free(s_installDir);
	s_installDir = copyString(env, dir);
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir)
{
	s_resourceDirs = realloc(s_resourceDirs, (s_numResourceDirs + 1) * sizeof(char *));
	s_resourceDirs[s_numResourceDirs++] = copyString(env, dir);
}

/* ---- native objects, made and called through the queue of thunderheadeng.io.nativexfer.Native ---- */

enum { OP_NEW = 1, OP_CALL = 2, OP_DELETE = 3 };
enum { TRI_FLOOR = 0, TRI_OBSTRUCTION = 1, TRI_BOTH = 2 };
enum { NAVMESH_ADD_TRI = 0, NAVMESH_BUILD = 1 };
#define NAVMESH_CLASS "merlin/actions/NavMeshGen"

/* A navigation-mesh builder (merlin.actions.NavMeshGen). */
typedef struct
{
	int numTris, capTris;
	int *types;        /* per triangle, a NavMeshGen.TriType ordinal */
	double *verts;     /* 9 per triangle */
	int numMesh;       /* triangles of the built mesh */
	double *meshVerts; /* 9 per mesh triangle */
	jboolean *bounds;  /* 3 per mesh triangle: edge i runs from point i to point i+1 */
	int *progress;     /* JniTaskProgress buffer: steps done, total steps, cancelled */
} NavMesh;

typedef struct
{
	int type; /* 0 free, 1 NavMesh */
	void *obj;
} Peer;

static Peer *s_peers;
static int s_numPeers;

static void *peer(int key, int type)
{
	return key >= 0 && key < s_numPeers && s_peers[key].type == type ? s_peers[key].obj : NULL;
}

static void freeNavMesh(NavMesh *m)
{
	free(m->types);
	free(m->verts);
	free(m->meshVerts);
	free(m->bounds);
	free(m);
}

static void setProgress(NavMesh *m, int done, int total)
{
	if (m->progress)
	{
		m->progress[0] = done;
		m->progress[1] = total;
	}
}

static int cancelled(NavMesh *m)
{
	return m->progress && m->progress[2];
}

/* Compares two points by x, then y, then z. */
static int cmpPoint(const double *a, const double *b)
{
	for (int i = 0; i < 3; i++)
		if (a[i] != b[i])
			return a[i] < b[i] ? -1 : 1;
	return 0;
}

typedef struct
{
	const double *lo, *hi; /* endpoints, lo before hi in point order */
	int at;                /* index of the edge's flag */
} Edge;

static int cmpEdge(const void *pa, const void *pb)
{
	const Edge *a = pa, *b = pb;
	int c = cmpPoint(a->lo, b->lo);
	return c ? c : cmpPoint(a->hi, b->hi);
}

/* The mesh is the FLOOR and BOTH triangles as given; an edge that no other of them shares is a
   boundary edge. The agent radius is not used. */
static void buildNavMesh(NavMesh *m, double agentRadius)
{
	(void) agentRadius;
	setProgress(m, 0, 2);
	free(m->meshVerts);
	free(m->bounds);
	m->meshVerts = malloc((m->numTris ? m->numTris : 1) * 9 * sizeof(double));
	m->numMesh = 0;
	for (int t = 0; t < m->numTris; t++)
		if (m->types[t] == TRI_FLOOR || m->types[t] == TRI_BOTH)
			memcpy(m->meshVerts + 9 * m->numMesh++, m->verts + 9 * t, 9 * sizeof(double));
	m->bounds = malloc((m->numMesh ? m->numMesh : 1) * 3 * sizeof(jboolean));
	setProgress(m, 1, 2);
	if (cancelled(m))
	{
		m->numMesh = 0;
		return;
	}

	int n = 3 * m->numMesh;
	Edge *edges = malloc((n ? n : 1) * sizeof(Edge));
	for (int i = 0; i < n; i++)
	{
		int t = i / 3, j = i % 3;
		const double *a = m->meshVerts + 9 * t + 3 * j, *b = m->meshVerts + 9 * t + 3 * ((j + 1) % 3);
		int ab = cmpPoint(a, b) < 0;
		edges[i].lo = ab ? a : b;
		edges[i].hi = ab ? b : a;
		edges[i].at = i;
	}
	qsort(edges, n, sizeof(Edge), cmpEdge);
	for (int i = 0; i < n; i++)
	{
		int shared = (i > 0 && !cmpEdge(&edges[i - 1], &edges[i])) || (i + 1 < n && !cmpEdge(&edges[i], &edges[i + 1]));
		m->bounds[edges[i].at] = shared ? JNI_FALSE : JNI_TRUE;
	}
	free(edges);
	setProgress(m, 2, 2);
}

static void callNavMesh(NavMesh *m, int method, const double *args)
{
	if (method == NAVMESH_ADD_TRI)
	{
		if (m->numTris == m->capTris)
		{
			m->capTris = m->capTris ? 2 * m->capTris : 64;
			m->types = realloc(m->types, m->capTris * sizeof(int));
			m->verts = realloc(m->verts, m->capTris * 9 * sizeof(double));
		}
		m->types[m->numTris] = (int) args[0];
		memcpy(m->verts + 9 * m->numTris++, args + 1, 9 * sizeof(double));
	}
	else if (method == NAVMESH_BUILD)
		buildNavMesh(m, args[0]);
}

static int readInt(const char **p)
{
	int v;
	memcpy(&v, *p, sizeof v);
	*p += sizeof v;
	return v;
}

static double readDouble(const char **p)
{
	double v;
	memcpy(&v, *p, sizeof v);
	*p += sizeof v;
	return v;
}

/* Runs the queued records in order (layout in Native.java). */
JNIEXPORT void JNICALL Java_thunderheadeng_io_nativexfer_Native_flushNative(JNIEnv *env, jclass cls, jobject queue, jint length)
{
	const char *p = (*env)->GetDirectBufferAddress(env, queue), *end = p + length;
	while (p < end)
	{
		int op = readInt(&p), key = readInt(&p);
		if (op == OP_NEW)
		{
			int len = readInt(&p);
			const char *name = p;
			p += len;
			if (key >= s_numPeers)
			{
				int n = key + 1 > 2 * s_numPeers ? key + 1 : 2 * s_numPeers;
				s_peers = realloc(s_peers, n * sizeof(Peer));
				memset(s_peers + s_numPeers, 0, (n - s_numPeers) * sizeof(Peer));
				s_numPeers = n;
			}
			if (len == (int) strlen(NAVMESH_CLASS) && !strncmp(name, NAVMESH_CLASS, len))
			{
				s_peers[key].type = 1;
				s_peers[key].obj = calloc(1, sizeof(NavMesh));
			}
		}
		else if (op == OP_CALL)
		{
			int method = readInt(&p), nargs = readInt(&p);
			double args[16];
			for (int i = 0; i < nargs; i++)
			{
				char tag = *p++;
				double v = tag == 'I' ? readInt(&p) : readDouble(&p);
				if (i < 16)
					args[i] = v;
			}
			NavMesh *m = peer(key, 1);
			if (m)
				callNavMesh(m, method, args);
		}
		else if (op == OP_DELETE)
		{
			NavMesh *m = peer(key, 1);
			if (m)
				freeNavMesh(m);
			if (key < s_numPeers)
				s_peers[key].type = 0;
		}
	}
}

/* ---- merlin.actions.NavMeshGen ---- */

JNIEXPORT void JNICALL Java_merlin_actions_NavMeshGen_setTaskProgress(JNIEnv *env, jobject self, jint key, jobject buf)
{
	NavMesh *m = peer(key, 1);
	if (m)
		m->progress = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
}

JNIEXPORT jobject JNICALL Java_merlin_actions_NavMeshGen_getResult(JNIEnv *env, jobject self, jint key)
{
	jclass rc = (*env)->FindClass(env, "merlin/actions/NavMeshGen$Result");
	if (!rc)
		return NULL;
	jobject r = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
	NavMesh *m = peer(key, 1);
	if (!r || !m)
		return r;
	m->progress = NULL; /* the progress buffer is only good during the build */
	jmethodID begin = (*env)->GetMethodID(env, rc, "beginMesh", "(I)V");
	jmethodID add = (*env)->GetMethodID(env, rc, "addPoly", "([DI[Z)V");
	jmethodID endm = (*env)->GetMethodID(env, rc, "endMesh", "()V");
	(*env)->CallVoidMethod(env, r, begin, m->numMesh);
	jdoubleArray verts = (*env)->NewDoubleArray(env, 9);
	jbooleanArray flags = (*env)->NewBooleanArray(env, 3);
	for (int t = 0; t < m->numMesh && !(*env)->ExceptionCheck(env); t++)
	{
		(*env)->SetDoubleArrayRegion(env, verts, 0, 9, m->meshVerts + 9 * t);
		(*env)->SetBooleanArrayRegion(env, flags, 0, 3, m->bounds + 3 * t);
		(*env)->CallVoidMethod(env, r, add, verts, 9, flags);
	}
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, r, endm);
	return r;
}
